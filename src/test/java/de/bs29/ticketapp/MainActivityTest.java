/*
 * Checks MainActivity and the scheduler behind it under Robolectric by reading back the timer-push
 * preferences, the shadow AlarmManager, DeviceKeyStore and the NotificationManager. The tests
 * cover enabling, refused input, disabling while a sync is pending, re-arming at start, and the
 * ticket shown for opening and later intents.
 */
package de.bs29.ticketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.Arrays;

import notification.DeviceKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.AndroidKeyStoreProvider;
import stubs.TicketAppHost;
import stubs.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("bs29_timer_push", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void installKeyStore() {
        // DeviceKeyStore needs an AndroidKeyStore provider, which Robolectric does not supply;
        // install swaps in a fresh one before each test.
        AndroidKeyStoreProvider.install();
    }

    /**
     * Sets server, email, HTTPS flag and a key padded with spaces, and leaves interval and timeout
     * empty so they fall back to 300 and 5, then taps Enable.
     */
    private MainActivity enable(String server, String email, boolean requireHttps) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((TextView) activity.findViewById(R.id.server)).setText(server);
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.device_key)).setText(" demo-device-key ");
        ((CheckBox) activity.findViewById(R.id.require_https)).setChecked(requireHttps);
        activity.findViewById(R.id.enable).performClick();
        return activity;
    }

    @Test
    public void enableStoresTheKeyEncryptedCreatesTheChannelAndArmsTheAlarmAtOnce() {
        enable("https://tickets.bs29.example", " Max@BS29.de ", true);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A trigger time equal to now means the first sync is due at once rather than after the
        // interval.
        assertEquals(SystemClock.elapsedRealtime(), alarm.triggerAtTime);
        assertEquals(TimerPushAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(settings.getBoolean("enabled", false));
        // The email is stored trimmed and lower-cased, the interval is the 300 s fallback, and the
        // key lives only in DeviceKeyStore, reading back trimmed.
        assertEquals("max@bs29.de", settings.getString("email", null));
        assertEquals(300, settings.getInt("intervalSeconds", 0));
        assertFalse(settings.contains("deviceKey"));
        assertEquals("demo-device-key", DeviceKeyStore.readDeviceKey(app));
        // Enabling also registers the notification channel under this exact id.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("bs29_ticket_all_v39918"));
    }

    @Test
    public void anEmptyFieldOrHttpWhenHttpsIsRequiredChangesNothing() {
        // A blank email, then an http URL with HTTPS required; each must be refused before
        // anything is written, so not even enabled=false exists.
        enable("https://tickets.bs29.example", "  ", false);
        enable("http://tickets.bs29.example", "max@bs29.de", true);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(settings.contains("enabled"));
    }

    @Test
    public void disableCancelsTheAlarmAndASyncAfterwardsArmsNone() throws Exception {
        try (TicketServer server = new TicketServer(Paths.get("stubs/tickets.tsv"), 0)) {
            enable(server.url(), "max@bs29.de", false).findViewById(R.id.disable).performClick();
            assertTrue(alarms.getScheduledAlarms().isEmpty());

            // Fires the receiver by hand after disabling, as a late alarm would, to show that the
            // sync then arms nothing.
            app.sendBroadcast(new Intent(app, TimerPushAlarmReceiver.class));
            TicketAppHost.awaitSync();
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Default true makes this fail if the key were absent, so enabled must be stored as false.
        assertFalse(settings.getBoolean("enabled", true));
    }

    @Test
    public void startRearmsFromStoredSettingsMovesALegacyKeyAndAsksToNotify() {
        // Preset like legacy data: enabled, with the device key still in plain preferences under
        // deviceKey.
        settings.edit()
            .putBoolean("enabled", true)
            .putString("server", "https://tickets.bs29.example")
            .putString("email", "max@bs29.de")
            .putString("deviceKey", "legacy-key")
            .commit();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Creation alone re-arms, moves the key into DeviceKeyStore and requests
        // POST_NOTIFICATIONS; that request is made only from API 33, so the test relies on an SDK
        // at that level.
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertFalse(settings.contains("deviceKey"));
        assertEquals("legacy-key", DeviceKeyStore.readDeviceKey(app));
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void theTicketOfTheOpeningIntentIsShown() {
        // setup() runs create, start and resume with the intent a tapped notification would carry.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra("ticketId", 17)).setup();
        TextView ticket = controller.get().findViewById(R.id.ticket);
        assertEquals("Ticket #17", ticket.getText().toString());

        // newIntent goes through onNewIntent, so the view switches to 23 and then clears for an
        // intent without ticketId.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("ticketId", 23));
        assertEquals("Ticket #23", ticket.getText().toString());

        controller.newIntent(new Intent(app, MainActivity.class));
        assertEquals("", ticket.getText().toString());
    }
}
