/*
 * Base activity for React Native screens. Before the parent onCreate runs, it sets the window's
 * layout direction and the app's resource locale from getLocale(), which subclasses can override
 * and which returns English here. It also tracks whether an action mode is showing, which other
 * code reads through isActiveModeVisible(), and finishes itself when the back press reaches
 * invokeDefaultOnBackPressed.
 */
package com.quadevia.tabridge;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.ActionMode;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.quadevia.tabridge.utils.TaLang;

import java.util.Locale;

@SuppressLint("Registered")
public class TaActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {

    /**
     * True between onActionModeStarted and onActionModeFinished, so it reflects only action modes
     * started on this activity's window.
     */
    private boolean activeModeVisible = false;

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both steps run before super.onCreate, so views and resources built during creation
        // already use the chosen direction and locale.
        setLayoutDirection(getLocale());
        setLocaleContext(getLocale());
        super.onCreate(savedInstanceState);
    }

    public String getLocale() {
        return Locale.ENGLISH.getLanguage();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        this.activeModeVisible = true;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        this.activeModeVisible = false;
    }

    /**
     * Changes the process-wide default locale as well as this activity's resources. If TaLang
     * returns null, the NullPointerException is printed and the old configuration stays.
     */
    private void setLocaleContext(String defaultLocale) {
        try {
            Locale locale = TaLang.getLanguage(defaultLocale);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            config.setLocales(localeList);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Pan mode shifts the window so the focused field stays visible, rather than resizing the
     * layout when the keyboard opens.
     */
    protected void setSoftInputMode() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are printed and swallowed, so a window that cannot give a decor view keeps its
     * current direction.
     */
    protected void setLayoutDirection(String locale) {
        try {
            if (TaLang.isRTL(locale)) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is called by onBackPressed is no Activity below the chain has handled the back button.
     * Default implementation finishes the activity. Override this method to change the default
     * behavior. For instance you might want to move the task to the back instead.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        finish();
    }

    public boolean isActiveModeVisible() {
        return activeModeVisible;
    }
}
