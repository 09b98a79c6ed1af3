/*
 * Exercises the Notifications native module and reads the outcome back from Robolectric's shadow
 * of the system NotificationManager. A second channel setup with the same id reports the existing
 * channel instead of creating another one. A notification's string id is also the key that removes
 * it. Configs that lack an id reject.
 */
package com.quadevia.tabridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quadevia.tabridge.FragmentHost;
import com.quadevia.tabridge.TaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsModuleTest {

    private static FragmentHost start() {
        Bundle build = new Bundle();
        build.putString("appVersionName", "1.0");
        return new FragmentHost(new TaFragment().setBuildProps(build), new Intent());
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void channelIsCreatedThenReportedAsExisting() {
        FragmentHost host = start();
        Map<String, Object> config = Map.of("id", "news", "name", "News", "description", "Breaking news", "importance", 4.0);
        // The same config twice gives "created: news" and then "news already exists". Importance
        // 4.0 becomes IMPORTANCE_HIGH with vibration on, and a config without an id rejects.
        assertEquals("created: news", host.call("Notifications", "setupChannel", config).value());
        assertEquals("news already exists", host.call("Notifications", "setupChannel", config).value());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager().getNotificationChannel("news").getImportance());
        assertTrue(notificationManager().getNotificationChannel("news").shouldVibrate());
        assertFalse(host.call("Notifications", "setupChannel", Map.of("name", "News")).resolved());
    }

    @Test
    public void notificationIsPostedUnderItsIdThenRemoved() {
        FragmentHost host = start();
        Map<String, Object> notification = Map.of("id", "n1", "title", "Title", "body", "Body", "channelId", "news");
        assertTrue(host.call("Notifications", "displayNotification", notification).resolved());
        // The string id is posted as its hashCode, so the test looks up "n1" on the manager by
        // "n1".hashCode().
        Notification posted = shadowOf(notificationManager()).getNotification("n1".hashCode());
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", posted.getChannelId());

        // Removing by the same string id clears the only posted notification, which leaves the
        // manager empty.
        assertTrue(host.call("Notifications", "removeDeliveredNotification", "n1").resolved());
        assertEquals(0, shadowOf(notificationManager()).size());
        assertFalse(host.call("Notifications", "displayNotification", Map.of("title", "Title")).resolved());
    }
}
