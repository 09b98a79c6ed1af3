/*
 * Prepares process-wide Android state at startup. init first gives WebView a per-process data
 * directory, then turns on right-to-left layout support for React Native, and a failure in either
 * step is only printed.
 */
package com.quadevia.tabridge;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.quadevia.tabridge.utils.TaUtils;

public class TaContext {
    public static void init(Context context) {
        setWebViewContext(context);
        setLayoutContext(context);
    }

    /**
     * Installs a default handler that prints the stack trace of any uncaught exception, and
     * enables remote debugging of WebView contents.
     */
    private static void setDebugContext() {
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    private static void setWebViewContext(Context context) {
        try {
            // WebView.setDataDirectorySuffix exists only from API 28 (P), so older devices skip
            // this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String packageName = context.getPackageName();
                String processName = TaUtils.getProcessName(context);
                // In a secondary process the process name differs from the package name, so that
                // process gets its own WebView data directory instead of sharing the main one.
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setLayoutContext(Context context) {
        try {
            I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
            sharedI18nUtilInstance.allowRTL(context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
