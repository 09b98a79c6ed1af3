/*
 * Exposes notification calls to JavaScript. Each method passes the application context, the
 * JavaScript arguments and the promise on to NotificationHelper. The module settles the promise
 * itself only in setupChannel's pre-O branch.
 */
package com.quadevia.tabridge.modules;

import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.quadevia.tabridge.helpers.NotificationHelper;

/**
 * Must match getName(); JS looks the module up by this name.
 */
@ReactModule(name = "Notifications")
public class NotificationsModule extends ReactContextBaseJavaModule {

    public NotificationsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Notifications";
    }

    /**
     * Below Android O there are no channels, so there is nothing to set up and it resolves null.
     */
    @ReactMethod
    public void setupChannel(ReadableMap config, Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.setupChannel(getReactApplicationContext(), config, promise);
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void displayNotification(ReadableMap notification, Promise promise) {
        // There is no version check here, unlike setupChannel, so display goes through the helper
        // on every API level.
        NotificationHelper.displayNotification(getReactApplicationContext(), notification, promise);
    }

    @ReactMethod
    public void removeDeliveredNotification(String notificationId, Promise promise) {
        // The id must be the same string given as "id" to displayNotification, because the posted
        // int is derived from that string.
        NotificationHelper.removeDeliveredNotification(getReactApplicationContext(), notificationId, promise);
    }
}
