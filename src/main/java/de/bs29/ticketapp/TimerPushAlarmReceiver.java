/*
 * Receives the alarm that TimerPushScheduler arms and passes the context with the PendingResult
 * from goAsync() to startBackgroundSync.
 */
package de.bs29.ticketapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the one-shot alarm that TimerPushScheduler arms. The sync runs off the main thread and
 * finishes the broadcast itself.
 */
public class TimerPushAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TimerPushScheduler.startBackgroundSync(context, goAsync());
    }
}
