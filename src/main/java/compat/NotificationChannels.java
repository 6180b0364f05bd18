/*
 * Builds a NotificationChannel from id, name and importance; constructing it does not register it
 * with the NotificationManager.
 */
package compat;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    /**
     * Needs API 26 or later, like the NotificationChannel it returns.
     */
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
