/*
 * Device and process queries: screen density, manufacturer checks built on Build fields, the
 * package name of the active system WebView, and the current process name. The density and WebView
 * lookups catch failures and return the default density or an empty string. The process name is
 * found by matching this process's pid against ActivityManager's running-process list.
 */
package com.quadevia.tabridge.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.webkit.WebViewCompat;

import java.lang.reflect.Method;

public class TaUtils {

    public static int getDensityDpi(Context context) {
        try {
            return context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            // fall to default value
            e.printStackTrace();
            // DENSITY_DEFAULT is the 160 dpi baseline density.
            return DisplayMetrics.DENSITY_DEFAULT;
        }
    }

    public static boolean isKindle() {
        String AMAZON = "Amazon";
        String KINDLE = "Kindle";
        String FIRE = "Fire";
        // Names are matched case-sensitively; a model such as "KFTT" matches on its prefix alone.
        if (Build.MANUFACTURER.contains(AMAZON)
                || (Build.MODEL.contains(KINDLE) && Build.MODEL.contains(FIRE))
                || Build.MODEL.startsWith("KF")) {
            return true;
        } else {
            try {
                // When no Build field matches, a device-specific messaging class being loadable
                // counts as a match; a LinkageError is treated like a missing class.
                Class.forName("com.amazon.device.messaging.ADM");
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
        }
    }

    public static boolean isHuawei() {
        return Build.MANUFACTURER.contains("Huawei");
    }

    public static String getSystemWebView(Context context) {
        try {
            // From Android O the public API reports the active WebView package. Older versions, or
            // a null result, fall through to the hidden WebViewFactory method reached by
            // reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo pInfo = WebViewCompat.getCurrentWebViewPackage(context);
                if (pInfo != null) {
                    return pInfo.packageName;
                }
            }
            Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
            Method method = webViewFactoryClass.getMethod("getLoadedPackageInfo");
            PackageInfo webViewPackage = (PackageInfo) method.invoke(null);
            return webViewPackage == null ? "" : webViewPackage.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The running-process list is scanned for this pid; null is returned when none matches, as
        // it is for a null context.
        int myPid = android.os.Process.myPid();
        Log.d("APP_UTILS", "my pid: " + myPid);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == myPid) {
                Log.d("APP_UTILS", "process name: " + processInfo.processName);
                return processInfo.processName;
            }
        }
        return null;
    }
}
