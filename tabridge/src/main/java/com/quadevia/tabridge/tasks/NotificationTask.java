/*
 * Posts one notification off the main thread and reports only through the promise. It resolves
 * with the id on success and rejects on a missing id or any exception. The manager, bundle and
 * promise come in through the constructor, and the context comes as the first execute argument.
 */
package com.quadevia.tabridge.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;

/**
 * Builds a notification from the bundle's "id", "title", "body" and "channelId" with the app's
 * icon, and posts it under id.hashCode(), the int that removeDeliveredNotification cancels.
 */
public class NotificationTask extends AsyncTask<Context, Void, Void> {

    private final NotificationManager notificationManager;
    private final Bundle notification;
    private final Promise promise;

    public NotificationTask(NotificationManager notificationManager, Bundle notification, Promise promise) {
        this.notificationManager = notificationManager;
        this.notification = notification;
        this.promise = promise;
    }

    @Override
    protected Void doInBackground(Context... contexts) {
        try {
            // A null bundle or a missing "id" is rejected before the context is touched.
            if (notification == null || notification.getString("id") == null) {
                promise.reject(new Exception("missing id"));
                return null;
            }
            // Only the first context is used. If execute gets none, the index throws and the catch
            // turns that into a reject.
            Context context = contexts[0];
            String id = notification.getString("id");
            // A missing "channelId" falls back to the empty string given here.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification.getString("channelId", ""))
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(notification.getString("title"))
                    .setContentText(notification.getString("body"))
                    .setAutoCancel(true);
            // Posting the same id again replaces the notification already shown under that int.
            notificationManager.notify(id.hashCode(), builder.build());
            promise.resolve(id);
        } catch (Exception e) {
            promise.reject(e);
        }
        // The task has no result value; callers learn the outcome from the promise alone.
        return null;
    }
}
