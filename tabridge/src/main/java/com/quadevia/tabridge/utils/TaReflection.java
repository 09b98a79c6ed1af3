/*
 * Reaches optional modules and generated build constants by reflection, so the bridge runs whether
 * or not they are present. These are a share-library interface, a debugging initializer, a custom
 * React root view class, a splash screen and the app's BuildConfig fields. Each lookup catches its
 * failure and logs it. It then does nothing or falls back to a default, such as a plain
 * ReactRootView or an empty string. getBuildField feeds two Bundles of configuration props and the
 * version name used to fetch the React Native host.
 */
package com.quadevia.tabridge.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quadevia.tabridge.TaApplication;
import com.quadevia.tabridge.TaReactNative;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TaReflection {
    private static final String TAG = "TA_REFLECTION";

    public static void addShareInterface(TaApplication app) {
        try {
            Class<?> shareClass = Class.forName("cl.json.ShareApplication");
            // The dynamic proxy answers getFileProviderAuthority with the application's authority,
            // and every other method of the interface with an empty string.
            Proxy.newProxyInstance(shareClass.getClassLoader(), new Class[]{shareClass}, (proxy, method, args) -> {
                try {
                    if (method.getName().equals("getFileProviderAuthority")) {
                        return app.getFileProviderAuthority();
                    }
                    return "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            });
        } catch (ClassNotFoundException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        try {
            // The class is looked up by name, so a build without it only logs a warning;
            // AssertionError is caught along with the reflection failures.
            Class<?> cl = Class.forName("com.quadevia.tabridge.ReactNativeFlipper");
            Method method = cl.getMethod("initializeFlipper", Context.class, ReactInstanceManager.class);
            method.invoke(null, context, reactInstanceManager);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | AssertionError e) {
            Log.w(TAG, e);
        }
    }

    public static ReactRootView initRootView(String className, Context context) {
        ReactRootView view;
        try {
            Class<?> cl = Class.forName(className);
            // The named class needs a public constructor that takes only a Context.
            Constructor<?> cons = cl.getConstructor(Context.class);
            view = (ReactRootView) cons.newInstance(context);
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
            Log.w(TAG, e);
            // A missing class or constructor, or a constructor that throws, falls back to a plain
            // ReactRootView on the same context.
            view = new ReactRootView(context);
        }
        return view;
    }

    public static void showSplashScreen(final Activity activity, String splashBgColor) {
        try {
            Class<?> cl = Class.forName("org.devio.rn.splashscreen.SplashScreen");
            // show is called statically with the activity and the colour string, the same value
            // getOptionalConfigProps exposes as splashBgColor.
            cl.getMethod("show", Activity.class, String.class).invoke(null, activity, splashBgColor);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | AssertionError e) {
            Log.w(TAG, e);
        }
    }

    private static String getBuildField(String fieldName) {
        String result = "";
        try {
            // Each field is read statically from one fixed generated BuildConfig class and cast to
            // String; a missing class or field leaves the result as the empty string.
            Class<?> buildConfig = Class.forName("com.tecnaviaapplication.BuildConfig");
            Field f = buildConfig.getField(fieldName);
            result = (String) f.get(null);
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Bundle getBuildConfigProps() {
        Bundle map = new Bundle();
        // Every key is put even when its build field is missing, and then holds an empty string
        // rather than being absent.
        map.putString("pSetup", getBuildField("PSETUP"));
        map.putString("machine", getBuildField("SERVER"));
        map.putString("language", getBuildField("LOCALE"));

        map.putString("appVersionName", getBuildField("APP_VERSION_NAME"));
        map.putString("appVersionCode", getBuildField("APP_VERSION_CODE"));

        map.putString("androidAppId", getBuildField("ANDROID_APP_ID"));
        map.putString("appName", getBuildField("APP_NAME"));

        Log.d(TAG, map.toString());
        return map;
    }

    public static Bundle getOptionalConfigProps() {
        Bundle map = new Bundle();
        map.putString("splashBgColor", getBuildField("SPLASH_BGCOLOR"));
        map.putString("loadingColor", getBuildField("LOADING_COLOR"));
        map.putString("androidUrlSchema", getBuildField("ANDROID_UNIVERSAL_SCHEMA"));
        map.putString("universalLinks", getBuildField("UNIVERSAL_LINKS"));
        map.putString("androidVersionName", getBuildField("ANDROID_VERSION_NAME"));
        map.putString("iosIapSharedSecret", getBuildField("IOS_IAP_SHARED_SECRET"));
        // push
        map.putString("pushService", getBuildField("PUSH_SERVICE"));
        map.putString("pushChannel", getBuildField("PUSH_CHANNEL"));
        map.putString("pushChannelSilent", getBuildField("PUSH_CHANNEL_SILENT"));
        map.putString("hcmAppId", getBuildField("HUAWEI_APP_ID"));
        map.putString("oneSignalAppId", getBuildField("ONE_SIGNAL_APP_ID"));
        map.putString("masAppId", getBuildField("MAS_APP_ID"));
        // facebook
        map.putString("facebookAppId", getBuildField("FACEBOOK_APP_ID"));
        map.putString("apiKey", getBuildField("API_KEY"));
        // add-on
        map.putBoolean("isAddon", false);
        // debug flag
        map.putBoolean("debugMode", getBuildField("DEBUG_MODE").equals("1"));

        // only the keys are logged, the values hold secrets
        Log.d(TAG, map.keySet().toString());
        return map;
    }

    public static ReactInstanceManager getReactInstanceManager(ReactApplicationContext reactContext) {
        // The host is fetched with the build's Android version name, which is empty when that
        // field is missing.
        String androidVersionName = getBuildField("ANDROID_VERSION_NAME");
        ReactNativeHost host = TaReactNative.getInstance().getHost((Application) reactContext.getApplicationContext(), androidVersionName);
        return host.getReactInstanceManager();
    }
}
