/*
 * Runs whole sync rounds. Each test writes a data file for TicketServer, enables timer push, fires
 * the due alarm through TicketAppHost and waits for the sync thread. The assertions read posted
 * notifications, the next alarm and the enabled flag, covering new items, the per-sync cap,
 * switching off and failures that keep polling.
 */
package de.bs29.ticketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.AndroidKeyStoreProvider;
import stubs.TicketAppHost;
import stubs.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class TimerPushAlarmReceiverTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void playTheDevice() {
        AndroidKeyStoreProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** An account with interval 120 s, its items created the last seconds and one an hour ago. */
    private TicketServer server(String pushMode, boolean requireHttps, int items) throws Exception {
        List<String> lines = new ArrayList<>();
        // Account row, tab-separated: email, the key the tests send, push mode, the 120 s
        // interval, 5 and the HTTPS flag.
        lines.add(String.join("\t", "account", "max@bs29.de", "key-4711", pushMode, "120", "5", String.valueOf(requireHttps)));
        // An item dated one hour back (-PT1H) with id 99; it must never be posted, so only recent
        // items count as new.
        lines.add(String.join("\t", "notification", "max@bs29.de", "-PT1H", "Alt", "Alt", "n-0", "99"));
        for (int item = 1; item <= items; item++) {
            // Item n is n seconds old (-PTnS), titled Ticket #n with text Status n, tag n-n and id
            // n, which the posted notification carries as ticketId.
            lines.add(String.join("\t", "notification", "max@bs29.de", "-PT" + item + "S", "Ticket #" + item, "Status " + item, "n-" + item, String.valueOf(item)));
        }
        Path data = folder.newFile().toPath();
        Files.write(data, lines);
        return new TicketServer(data, 0);
    }

    /**
     * Local settings use a 300 s interval and a 5 s timeout without HTTPS; the first alarm is due
     * at once, so firing it runs the first sync.
     */
    private void enableAndFire(String url, String key) throws Exception {
        TimerPushScheduler.enableTimerPush(app, url, "max@bs29.de", key, 300, 5, false);
        TicketAppHost.fireDueAlarm(app);
    }

    private void assertNothingPostedAndRearmedAfterTheInterval(long intervalMilliseconds) {
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(SystemClock.elapsedRealtime() + intervalMilliseconds, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void eachNewItemIsPostedOnceAndTheNextSyncArmedAfterTheServersInterval() throws Exception {
        try (TicketServer server = server("timer", false, 2)) {
            enableAndFire(server.url(), "key-4711");
            // A second sync against the same data still leaves only items 1 and 2 in the posted
            // set.
            TicketAppHost.fireDueAlarm(app);
        }

        Set<String> posted = new HashSet<>();
        for (Notification notification : notifications.getAllNotifications()) {
            // Each entry joins title, text, the ticketId of the content intent and the small-icon
            // resource id.
            posted.add(notification.extras.getString(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("ticketId", 0)
                + " | " + notification.getSmallIcon().getResId());
        }
        assertEquals(Set.of("Ticket #1 | Status 1 | 1 | 2131165307", "Ticket #2 | Status 2 | 2 | 2131165307"), posted);
        // The next sync uses the server's 120 s interval, not the 300 s given at enable.
        assertEquals(SystemClock.elapsedRealtime() + 120_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void atMostTenItemsArePostedPerSync() throws Exception {
        try (TicketServer server = server("timer", false, 11)) {
            enableAndFire(server.url(), "key-4711");
        }
        // Eleven fresh items give ten notifications, so one sync posts at most ten.
        assertEquals(10, notifications.size());
    }

    @Test
    public void anotherPushModeOrHttpsRequiredOnHttpTurnsPollingOff() throws Exception {
        for (TicketServer server : new TicketServer[] {server("firebase", false, 1), server("timer", true, 1)}) {
            try (server) {
                enableAndFire(server.url(), "key-4711");
            }
            assertTrue(notifications.getAllNotifications().isEmpty());
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            // Default true makes this fail if the flag were missing; it must be stored as false.
            assertFalse(app.getSharedPreferences("bs29_timer_push", Context.MODE_PRIVATE).getBoolean("enabled", true));
        }
    }

    @Test
    public void aRefusedKeyOrAServerThatIsDownPostsNothingAndStillRearms() throws Exception {
        // url outlives the closed server, so the second sync meets a server that is down.
        String url;
        try (TicketServer server = server("timer", false, 1)) {
            url = server.url();
            enableAndFire(url, "wrong-key");
        }
        // The refused key leaves the local 300 s interval in force, so the server's 120 s never
        // takes effect.
        assertNothingPostedAndRearmedAfterTheInterval(300_000);

        enableAndFire(url, "key-4711");
        assertNothingPostedAndRearmedAfterTheInterval(300_000);
    }
}
