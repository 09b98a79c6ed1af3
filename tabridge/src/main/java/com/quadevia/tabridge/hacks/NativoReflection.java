/*
 * Static wrappers that reach the SDK's static methods by class name through BaseReflection.invoke.
 * Each wrapper passes the parameter types that select the method and the matching arguments.
 */
package com.quadevia.tabridge.hacks;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Forwards the fragment's lifecycle to the native ad SDK when the app includes it. Without the
 * SDK each call is only logged.
 */
public class NativoReflection extends BaseReflection {

    /**
     * A string and not an import, so the app compiles and runs whether or not the SDK is on the
     * classpath.
     */
    private static final String NATIVO_SDK = "net.nativo.sdk.NativoSDK";

    public static void init(Activity activity) {
        invoke(NATIVO_SDK, "init", new Class<?>[]{Activity.class}, new Object[]{activity});
    }

    public static void onResume() {
        invoke(NATIVO_SDK, "onResume", new Class<?>[]{}, new Object[]{});
    }

    public static void onPause() {
        invoke(NATIVO_SDK, "onPause", new Class<?>[]{}, new Object[]{});
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        invoke(NATIVO_SDK, "onConfigurationChanged", new Class<?>[]{Configuration.class}, new Object[]{newConfig});
    }
}
