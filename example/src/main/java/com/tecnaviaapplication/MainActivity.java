package com.tecnaviaapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.quadevia.tabridge.TaActivity;
import com.quadevia.tabridge.TaFragment;
import com.quadevia.tabridge.listeners.TaFragmentDelegate;
import com.quadevia.tabridge.utils.TaReflection;

/**
 * Shows the React Native app in a TaFragment and forwards to it what the fragment asks its host
 * to forward.
 */
public class MainActivity extends TaActivity {

    private static final String FRAGMENT_TAG = "react";

    private TaFragment fragment;

    private final TaFragmentDelegate delegate = new TaFragmentDelegate() {
        @Override
        public void recreate() {
            MainActivity.this.recreate();
        }

        @Override
        public boolean handleClose() {
            finish();
            return true;
        }

        @Override
        public boolean isActionModeVisible() {
            return isActiveModeVisible();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment comes back by itself, but without its delegate.
        fragment = (TaFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new TaFragment()
                    .setBuildProps(TaReflection.getBuildConfigProps())
                    .setOptionalProps(TaReflection.getOptionalConfigProps());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commitNow();
        }
        fragment.setDelegate(delegate);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        fragment.keyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        fragment.keyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        fragment.handleNewIntent(intent);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        fragment.onUserInteraction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fragment.onWindowFocusChanged(hasFocus);
    }
}
