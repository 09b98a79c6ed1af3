/*
 * Relays four app broadcasts to JavaScript as device events. The receiver keeps the
 * ReactInstanceManager passed to its constructor. onReceive maps each action to a send method,
 * which turns the "data" bundle extra into a WritableMap and emits it under a fixed event name
 * through RCTDeviceEventEmitter. getBroadcastFilter supplies the matching IntentFilter for
 * registering the receiver. Events are dropped whenever no React context is current.
 */
package com.quadevia.tabridge.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class TaReceiver extends BroadcastReceiver {

    public static final String BUNDLE_EXTRA = "data";
    public static final String BROADCAST_ON_NEW_INTENT = "com.tecnaviaapplication.newsmemory.onnewintent";
    public static final String BROADCAST_ON_KEY_PRESS_DOWN = "com.tecnaviaapplication.onkeyboardpress.down";
    public static final String BROADCAST_ON_KEY_PRESS_UP = "com.tecnaviaapplication.onkeyboardpress.up";
    public static final String BROADCAST_ON_USER_INTERACT = "com.tecnaviaapplication.onuserinteract";

    /**
     * Lists exactly the actions that onReceive handles; adding an action needs a change in both
     * places.
     */
    public static IntentFilter getBroadcastFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ON_NEW_INTENT);
        filter.addAction(BROADCAST_ON_KEY_PRESS_DOWN);
        filter.addAction(BROADCAST_ON_KEY_PRESS_UP);
        filter.addAction(BROADCAST_ON_USER_INTERACT);
        return filter;
    }

    /**
     * May be null; sendEvent checks it before every emit.
     */
    private ReactInstanceManager instanceManager;

    public TaReceiver(ReactInstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // A null or unrecognised action is ignored.
        if (intentAction != null) {
            switch (intentAction) {
                case BROADCAST_ON_NEW_INTENT:
                    // getBundleExtra returns null when the intent carries no "data" extra; the
                    // send methods handle that case.
                    sendOnNewIntent(intent.getBundleExtra(BUNDLE_EXTRA));
                    break;
                case BROADCAST_ON_KEY_PRESS_DOWN:
                    sendOnKeyPressDown(intent.getBundleExtra(BUNDLE_EXTRA));
                    break;
                case BROADCAST_ON_KEY_PRESS_UP:
                    sendOnKeyPressUp(intent.getBundleExtra(BUNDLE_EXTRA));
                    break;
                case BROADCAST_ON_USER_INTERACT:
                    // Any extra is ignored, and an empty map is always sent.
                    sendOnUserInteract();
                    break;
            }
        }
    }

    public void sendOnKeyPressDown(Bundle data) {

        WritableMap bundle;
        try {
            // A missing extra makes fromBundle throw NullPointerException. The catch replaces it
            // with an empty map, so JavaScript listeners always receive an object.
            bundle = Arguments.fromBundle(data);
        } catch (NullPointerException npe) {
            bundle = Arguments.createMap();
        }

        // Emit javascript event 'onKeyDown'
        sendEvent(instanceManager, "onKeyDown", bundle);
    }

    public void sendOnUserInteract() {

        // Emit javascript event 'onUserInteract'
        sendEvent(instanceManager, "onUserInteract", Arguments.createMap());
    }

    public void sendOnKeyPressUp(Bundle data) {

        WritableMap bundle;
        try {
            bundle = Arguments.fromBundle(data);
        } catch (NullPointerException npe) {
            bundle = Arguments.createMap();
        }

        // Emit javascript event 'onKeyUp'
        sendEvent(instanceManager, "onKeyUp", bundle);
    }

    public void sendOnNewIntent(Bundle data) {

        WritableMap bundle;
        try {
            bundle = Arguments.fromBundle(data);
        } catch (NullPointerException npe) {
            bundle = Arguments.createMap();
        }

        sendEvent(instanceManager, "onNewIntent", bundle);
    }

    private void sendEvent(ReactInstanceManager instanceManager, String eventName, WritableMap map) {
        try {
            // With no current React context, for example before startup or during a reload, the
            // event is dropped rather than queued.
            if (instanceManager != null && instanceManager.getCurrentReactContext() != null) {
                if (map == null) {
                    map = Arguments.createMap();
                }
                instanceManager.getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, map);
            }
        } catch (Exception e) {
            // Any failure while emitting is logged and swallowed, so onReceive never throws.
            e.printStackTrace();
        }
    }
}
