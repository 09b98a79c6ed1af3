/*
 * Hosts the React Native app in one TaFragment that fills the window's content view and can be
 * found again by a fixed tag. The fragment is built with the props TaReflection gathers and with
 * the delegate, through which it asks the activity to rebuild it, to finish, or whether action
 * mode is visible. In return the activity hands the fragment its key events, new intents, user
 * interaction and focus changes.
 */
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

    /**
     * The one tag under which showReactApp adds the fragment and under which onCreate looks for it
     * after a recreation.
     */
    private static final String FRAGMENT_TAG = "react";

    private TaFragment fragment;

    /**
     * One delegate serves the whole life of the activity and is given to every fragment it creates
     * or finds again.
     */
    private final TaFragmentDelegate delegate = new TaFragmentDelegate() {
        @Override
        public void recreate() {
            showReactApp();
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
            showReactApp();
        } else {
            fragment.setDelegate(delegate);
        }
    }

    /** A new fragment, and with it the React app on a new React host. */
    private void showReactApp() {
        fragment = new TaFragment()
                .setBuildProps(TaReflection.getBuildConfigProps())
                .setOptionalProps(TaReflection.getOptionalConfigProps())
                .setDelegate(delegate);
        // commitNow attaches the fragment before this returns, so the forwarding methods below act
        // on a fragment that is already in place.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commitNow();
    }

    /**
     * These forwarding methods rely on onCreate having set fragment, whether it was found or new.
     */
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
        // setIntent comes first, so later getIntent calls return this intent rather than the one
        // the activity was started with.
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
