/*
 * Static helpers behind the notification calls from JavaScript: they create a notification channel
 * from a config map, cancel a posted notification by its string id, and pass a notification map to
 * a background task for display. Each helper gets the system NotificationManager from the React
 * context. setupChannel and removeDeliveredNotification settle their Promise directly, while
 * displayNotification hands its Promise on to NotificationTask.
 */
package com.quadevia.tabridge.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.quadevia.tabridge.tasks.NotificationTask;

public class NotificationHelper {
    private static final String TAG = "Notification";

    /**
     * NotificationChannel and getNotificationChannel exist only from API 26, so callers must check
     * the SDK level first. The promise resolves with "created: <id>" or "<id> already exists", and
     * rejects on a null config, a missing "id" key or a failure while building the channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void setupChannel(ReactApplicationContext reactContext, ReadableMap config, Promise promise){
        Log.d(TAG, "setup channel...");
        if(config == null){
            Log.d(TAG, "config is null");
            promise.reject(new Exception("configuration mustn't be empty"));
        }
        else if(!config.hasKey("id")){
            Log.d(TAG, "missing channel id");
            promise.reject(new Exception("missing id"));
        }
        else{
            NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = config.getString("id");
            String name = config.getString("name");
            String description = config.getString("description");
            // When "importance" is absent this default is used; a supplied int is passed through
            // unchanged, so it has to be one of the NotificationManager IMPORTANCE_ values.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            if(config.hasKey("importance"))
                importance = config.getInt("importance");
            Log.d(TAG, "channel id: " + id);
            Log.d(TAG, "channel name: " + name);
            Log.d(TAG, "channel description: " + description);
            Log.d(TAG, "channel importance: "+importance);

            // An existing channel is never updated, so a second call with a different name or
            // importance still only resolves "<id> already exists".
            NotificationChannel channel = notificationManager.getNotificationChannel(id);
            if(channel == null){
                try {
                    channel = new NotificationChannel(id, name, importance);
                    channel.enableLights(true);
                    channel.setShowBadge(true);
                    // Vibration is on only for low importance and above; none or min leaves it off.
                    channel.enableVibration(importance >= NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription(description);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(channel);
                    promise.resolve("created: "+id);
                    Log.d(TAG, "channel created");
                }
                catch(Exception e){
                    promise.reject(e);
                }
            }
            else{
                Log.d(TAG, "channel already exists");
                promise.resolve(id+" already exists");
            }
        }

    }

    public static void removeDeliveredNotification(ReactApplicationContext reactContext, String notificationId, Promise promise){
        try {
            Log.d(TAG, "remove notification id: "+notificationId);
            NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // String.hashCode turns the string id into the int notification id, so this cancels
            // only a notification posted under that same int. A null id throws here and rejects
            // the promise.
            notificationManager.cancel(notificationId.hashCode());
            promise.resolve(null);
        }
        catch(Exception e){
            promise.reject(e);
        }
    }

    public static void displayNotification(ReactApplicationContext reactContext,  ReadableMap notification, Promise promise){
        if(notification != null){
            Log.d(TAG, "display notification: "+notification);
        }
        NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The promise is not settled here; NotificationTask receives it together with the
        // notification map converted to a Bundle.
        new NotificationTask(notificationManager, Arguments.toBundle(notification), promise).execute(reactContext);
    }

}
