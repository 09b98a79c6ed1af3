/*
 * Stand-in for the native ad SDK's main class (see README.md): it shows ads nowhere and only
 * records the calls it gets, so the example and the tests can see what reaches it.
 */
package net.nativo.sdk;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativoSDK {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void init(Activity activity) {
        calls.add("init");
    }

    public static void onResume() {
        calls.add("onResume");
    }

    public static void onPause() {
        calls.add("onPause");
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        calls.add("onConfigurationChanged");
    }
}
