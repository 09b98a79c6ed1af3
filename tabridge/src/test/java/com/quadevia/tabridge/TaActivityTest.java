/*
 * Robolectric tests of TaActivity's setup. The locale from getLocale drives resources, the default
 * locale and layout direction, and the default back press finishes the activity. Application start
 * turns on React Native's right-to-left flag. TaContext.init gives a WebView data directory suffix
 * only to a secondary process.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.view.View;

import com.facebook.react.modules.i18nmanager.I18nUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TaActivityTest {

    /**
     * It only returns "arabic" from getLocale, and the plain TaActivity below is built without
     * this override.
     */
    public static class ArabicActivity extends TaActivity {
        @Override
        public String getLocale() {
            return "arabic";
        }
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void localeSetsResourcesAndLayoutDirection() {
        // The default starts as English, so the Arabic results come from getLocale and not from
        // the JVM default.
        Locale.setDefault(Locale.ENGLISH);
        TaActivity arabic = Robolectric.buildActivity(ArabicActivity.class).setup().get();
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
        assertEquals("ar", arabic.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ar", Locale.getDefault().getLanguage());

        TaActivity english = Robolectric.buildActivity(TaActivity.class).setup().get();
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.getWindow().getDecorView().getLayoutDirection());
        // This falls through to the platform's back handling, which finishes the activity.
        english.invokeDefaultOnBackPressed();
        assertTrue(english.isFinishing());
    }

    @Test
    public void applicationStartAllowsRightToLeftLayouts() {
        // I18nUtil keeps its flags in preferences named after the class. Since false is the
        // fallback, true here means app start wrote it.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(I18nUtil.class.getName(), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("RCTI18nUtil_allowRTL", false));
    }

    @Test
    public void onlyASecondaryProcessGetsItsOwnWebViewDataDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        // The default process is the main one, which leaves the suffix unset.
        assertNull(ReflectionHelpers.getStaticField(factory, "sDataDirectorySuffix"));

        // A process name with a ":" part is listed under this pid, so TaContext.init sees itself
        // running in a secondary process.
        ActivityManager.RunningAppProcessInfo analytics = new ActivityManager.RunningAppProcessInfo("com.tecnaviaapplication:analytics", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(analytics));
        TaContext.init(app);
        // The suffix is the whole process name.
        assertEquals("com.tecnaviaapplication:analytics", ReflectionHelpers.getStaticField(factory, "sDataDirectorySuffix"));
        // The static field is cleared so that later tests don't see it.
        ReflectionHelpers.setStaticField(factory, "sDataDirectorySuffix", null);
    }
}
