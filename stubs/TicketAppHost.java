/*
 * Besides the JUnit entry run, offers fireDueAlarm and awaitSync, which MainActivityTest and
 * TimerPushAlarmReceiverTest use to drive the alarm and wait for its sync.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import de.bs29.ticketapp.MainActivity;
import de.bs29.ticketapp.R;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Start command's stand-in for the device and its user (README): Robolectric hosts the app; this
 * starts the stand-in ticket server and key store, fills MainActivity's fields from -Dserver.data,
 * -Demail and -Dkey, taps Enable, fires the due alarm, prints the posted notifications and what
 * MainActivity shows once the first one is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketAppHost {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (TicketServer server = new TicketServer(Paths.get(System.getProperty("server.data", "stubs/tickets.tsv")), 0)) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ((TextView) activity.findViewById(R.id.server)).setText(server.url());
            ((TextView) activity.findViewById(R.id.email)).setText(System.getProperty("email", "max@bs29.de"));
            ((TextView) activity.findViewById(R.id.device_key)).setText(System.getProperty("key", "demo-device-key"));
            activity.findViewById(R.id.enable).performClick();
            fireDueAlarm(app);

            List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            System.out.println(posted.size() + " notification(s) posted");
            for (Notification notification : posted) {
                System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (!posted.isEmpty()) {
                posted.get(0).contentIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                controller.newIntent(shadowOf(app).getNextStartedActivity());
                System.out.println("MainActivity shows: " + ((TextView) activity.findViewById(R.id.ticket)).getText());
            }
        }
    }

    /**
     * Plays the alarm service: takes the next alarm, sends its broadcast to TimerPushAlarmReceiver
     * and waits for the background sync that the receiver starts.
     */
    public static void fireDueAlarm(Context context) throws Exception {
        // Sends the next scheduled alarm at once, whatever its trigger time, whereas the
        // platform's AlarmManager delivers it only when that time arrives.
        shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        awaitSync();
    }

    /** Delivers what the main looper holds, such as the alarm's broadcast, and waits for the sync it starts. */
    public static void awaitSync() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("BS29-TimerPush")) {
                thread.join(20000);
            }
        }
    }
}
