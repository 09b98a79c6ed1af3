/*
 * Turns a key event into a Bundle of its label, number, characters, times, key code, Unicode
 * character and repeat count. The Bundle is sent as the "data" extra of a broadcast with the given
 * action. A null activity or event makes the send throw a NullPointerException, which is printed,
 * and nothing is sent.
 */
package com.quadevia.tabridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class TaKeyUtils {

    public static void sendKeysEvent(Activity activity, String eventName, KeyEvent event) {
        try {
            Intent i = new Intent();
            i.setAction(eventName);
            i.putExtra("data", getKeysBundle(event));
            activity.sendBroadcast(i);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private static Bundle getKeysBundle(KeyEvent event) {
        Bundle keyMap = new Bundle();
        try {
            // If reading the display label throws, the bundle is still sent without a label.
            keyMap.putString("label", String.valueOf(event.getDisplayLabel()));
        } catch (Exception e) { }
        keyMap.putString("number", String.valueOf(event.getNumber()));
        keyMap.putString("characters", event.getCharacters());
        // Times are stored as doubles, so a downTime of 1500 ms is sent as 1500.0.
        keyMap.putDouble("downTime", event.getDownTime());
        keyMap.putDouble("eventTime", event.getEventTime());
        keyMap.putInt("keyCode", event.getKeyCode());
        keyMap.putInt("unicodeChar", event.getUnicodeChar());
        keyMap.putInt("repeatCount", event.getRepeatCount());
        return keyMap;
    }
}
