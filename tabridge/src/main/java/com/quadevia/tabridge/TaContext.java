/*
 * Static setup for the React Native host process. init gives WebView its own data directory when
 * the app runs outside its main process, and it allows React Native to lay out right-to-left.
 * initFlipper calls TaReflection.initializeFlipper unless TaUtils.isKindle() is true. Each step
 * prints its exception and moves on, so a failure does not stop start-up.
 */
package com.quadevia.tabridge;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.quadevia.tabridge.utils.TaReflection;
import com.quadevia.tabridge.utils.TaUtils;

public class TaContext {

    /**
     * Initialize context with needed settings
     */
    public static void init(Context context) {
        setWebViewContext(context);
        setLayoutContext(context);
    }

    public static void initFlipper(Context context, ReactInstanceManager instanceManager) {
        if ( !TaUtils.isKindle() ) {
            TaReflection.initializeFlipper(context, instanceManager);
        }
    }

    /**
     * Enable webView debugging and print uncaught exceptions
     */
    private static void setDebugContext() {
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Give the webView its own data directory when running outside the main process
     */
    private static void setWebViewContext(Context context) {
        try {
            // Data directory suffixes exist only from API 28 (P), where one WebView data directory
            // cannot be shared by several processes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String packageName = context.getPackageName();
                String processName = TaUtils.getProcessName(context);
                // The main process carries the package name, so it keeps the default directory.
                // Every other process gets a directory suffixed with its own process name.
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allow right-to-left layouts
     */
    private static void setLayoutContext(Context context) {
        try {
            final I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
            sharedI18nUtilInstance.allowRTL(context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
