/*
 * Reaches optional classes by name through reflection, so the bridge runs whether or not they are
 * on the classpath. Hooks for the share library, the splash screen and a custom root view log a
 * failure and fall back. getBuildField reads public static String fields from the host app's
 * BuildConfig, and the two props methods pack those values into Bundles. getReactInstanceManager
 * passes the app's version name into the shared TaReactNative host.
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
import java.lang.reflect.Proxy;

public class TaReflection {
    private static final String TAG = "TA_REFLECTION";

    public static void addShareInterface(TaApplication application) {
        try {
            Class<?> cl = Class.forName("cl.json.ShareApplication");
            // The proxy answers only getFileProviderAuthority, forwarding to the application;
            // every other method returns an empty string.
            Proxy.newProxyInstance(cl.getClassLoader(), new Class[]{cl}, (proxy, method, args) -> {
                try {
                    if (!method.getName().equals("getFileProviderAuthority"))
                        return "";
                    return application.getFileProviderAuthority();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            });
        } catch (ClassNotFoundException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * name must be a ReactRootView subclass with a public (Context) constructor; any reflection
     * failure is logged and a plain ReactRootView is returned instead.
     */
    public static ReactRootView initRootView(String name, Context context) {
        try {
            Class<?> cl = Class.forName(name);
            Constructor<?> cons = cl.getConstructor(Context.class);
            return (ReactRootView) cons.newInstance(context);
        } catch (IllegalAccessException
                | InstantiationException
                | ClassNotFoundException
                | NoSuchMethodException
                | InvocationTargetException e) {
            Log.w(TAG, e);
            return new ReactRootView(context);
        }
    }

    public static void showSplashScreen(final Activity activity, String splashBgColor) {
        try {
            Class<?> aClass = Class.forName("org.devio.rn.splashscreen.SplashScreen");
            // The static show(Activity, String) method is invoked with a null receiver, and
            // splashBgColor is passed through unchanged.
            aClass.getMethod("show", Activity.class, String.class).invoke(null, activity, splashBgColor);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException | AssertionError e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Reads a public static field with a null receiver; a missing class or field yields an empty
     * string, so callers never receive null from this path.
     */
    private static String getBuildField(String fieldName) {
        try {
            Class<?> aClass = Class.forName("com.tecnaviaapplication.BuildConfig");
            Field field = aClass.getField(fieldName);
            return (String) field.get(null);
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Bundle getBuildConfigProps() {
        // Every key is always present, and any field missing from the app's BuildConfig becomes an
        // empty string.
        Bundle map = new Bundle();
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
        map.putString("pushService", getBuildField("PUSH_SERVICE"));
        map.putString("pushChannel", getBuildField("PUSH_CHANNEL"));
        map.putString("pushChannelSilent", getBuildField("PUSH_CHANNEL_SILENT"));
        map.putString("hcmAppId", getBuildField("HUAWEI_APP_ID"));
        map.putString("oneSignalAppId", getBuildField("ONE_SIGNAL_APP_ID"));
        map.putString("masAppId", getBuildField("MAS_APP_ID"));
        map.putString("facebookAppId", getBuildField("FACEBOOK_APP_ID"));
        map.putString("apiKey", getBuildField("API_KEY"));
        map.putBoolean("isAddon", false);
        // debugMode is true only when DEBUG_MODE is exactly "1"; "true", "0" or a missing field
        // all give false.
        map.putBoolean("debugMode", getBuildField("DEBUG_MODE").equals("1"));

        // Keep secrets out of the log
        Bundle logged = new Bundle(map);
        logged.remove("iosIapSharedSecret");
        logged.remove("apiKey");
        Log.d(TAG, logged.toString());
        return map;
    }

    public static ReactInstanceManager getReactInstanceManager(ReactApplicationContext reactContext) {
        // The version read here is compared by the host with the stored bundle version; if the
        // host already exists, this value has no effect.
        String versionName = getBuildField("ANDROID_VERSION_NAME");
        ReactNativeHost mHost = TaReactNative
                .getInstance()
                .getHost((Application) reactContext.getApplicationContext(), versionName);
        return mHost.getReactInstanceManager();
    }
}
