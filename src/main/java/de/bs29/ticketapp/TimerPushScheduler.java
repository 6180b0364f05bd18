/*
 * Polls a ticket server on a repeating alarm and turns the items it returns into system
 * notifications. enableTimerPush checks its inputs, stores the device key in DeviceKeyStore and
 * the server, email, limited interval and timeout in a private preferences file, then arms an
 * immediate alarm. The alarm broadcasts to TimerPushAlarmReceiver, and startBackgroundSync runs
 * one sync on a new thread with the receiver's PendingResult. Each sync reads the server config,
 * which may update settings or turn polling off, then fetches notifications since the last server
 * time and shows up to ten. It then re-arms the alarm one interval later while the "enabled"
 * preference is still true.
 */
package de.bs29.ticketapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import notification.DeviceKeyStore;
import notification.NotificationBuilders;
import notification.NotificationIds;
import notification.NotificationResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.NotificationChannels;

/**
 * All members are static. The only in-memory state is syncRunning; every setting lives in the
 * PREF_NAME preferences file.
 */
public abstract class TimerPushScheduler {
    private static final String PREF_NAME = "bs29_timer_push";
    /**
     * This is the one channel that createNotificationChannels creates; the three IDs below are
     * deleted on every call of that method.
     */
    private static final String CHANNEL_ID = "bs29_ticket_all_v39918";
    private static final String LEGACY_CHANNEL_ID = "bs29_timer_push_service";
    private static final String OLD_SPLIT_CHANNEL_ID = "bs29_ticket_changes";
    private static final String OLD_CHANNEL_ID = "bs29_ticket_all_v39917";
    /**
     * A process-wide guard set by runSyncGuarded with compareAndSet, so an alarm that fires while
     * a sync is running returns at once instead of running a second fetch in parallel.
     */
    private static final AtomicBoolean syncRunning = new AtomicBoolean(false);

    public static void enableTimerPush(
        Context context,
        String server,
        String email,
        String deviceKey,
        int intervalSeconds,
        int timeoutSeconds,
        boolean requireHttps
    ) {
        Context appContext = context.getApplicationContext();
        // Blank required values, or a non-https server when HTTPS is required, return early and
        // leave the stored settings and any armed alarm as they were.
        if (server == null || server.trim().isEmpty() || email == null || email.trim().isEmpty() || deviceKey == null || deviceKey.trim().isEmpty()) {
            return;
        }
        if (requireHttps && !server.trim().toLowerCase().startsWith("https://")) {
            return;
        }

        // If the key store throws, nothing is written and no alarm is armed. The plain "deviceKey"
        // preference is removed below, so the key stays only in DeviceKeyStore.
        try {
            DeviceKeyStore.saveDeviceKey(appContext, deviceKey);
        } catch (Exception ignored) {
            return;
        }
        // The interval is limited to 60..3600 and the timeout to 1..60, with values below 1
        // becoming 5. For example, an interval of 30 gives 60 and a timeout of 0 gives 5.
        // "enabled" must be set here, because scheduleAlarm returns early unless it reads true;
        // apply() updates the in-memory copy at once.
        appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("server", server.trim())
            .putString("email", email.trim().toLowerCase())
            .remove("deviceKey")
            .putInt("intervalSeconds", clampIntervalSeconds(intervalSeconds))
            .putInt("timeoutSeconds", clampTimeoutSeconds(timeoutSeconds))
            .putBoolean("requireHttps", requireHttps)
            .putBoolean("enabled", true)
            .apply();

        createNotificationChannels(appContext);
        cancelNotification(appContext);
        // A delay of 0 starts the first sync right away; each later run is armed by
        // syncInBackground.
        scheduleAlarm(appContext, 0);
    }

    /**
     * Only the flag and the plain-preference key are cleared; the stored server, email, interval
     * and the DeviceKeyStore entry stay in place.
     */
    public static void disableTimerPush(Context context) {
        Context appContext = context.getApplicationContext();
        appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", false)
            .remove("deviceKey")
            .apply();
        cancelAlarm(appContext);
        cancelNotification(appContext);
    }

    /**
     * Re-arms the alarm from stored settings alone, and only when polling is enabled and server,
     * email and key are all present.
     */
    public static void rescheduleFromSettings(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (!preferences.getBoolean("enabled", false)) {
            return;
        }

        String server = preferences.getString("server", "");
        String email = preferences.getString("email", "");
        // resolveDeviceKey also moves a key still held in plain preferences into DeviceKeyStore.
        String deviceKey = resolveDeviceKey(appContext, preferences);
        if (server == null || server.isEmpty() || email == null || email.isEmpty() || deviceKey == null || deviceKey.isEmpty()) {
            return;
        }
        if (preferences.getBoolean("requireHttps", false) && !server.toLowerCase().startsWith("https://")) {
            return;
        }
        createNotificationChannels(appContext);
        cancelNotification(appContext);
        scheduleAlarm(appContext, 0);
    }

    /**
     * Passing the PendingResult lets syncInBackground keep the broadcast alive until it calls
     * finish().
     */
    static void startBackgroundSync(Context context, BroadcastReceiver.PendingResult pendingResult) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> syncInBackground(appContext, pendingResult), "BS29-TimerPush").start();
    }

    private static void syncInBackground(Context context, BroadcastReceiver.PendingResult pendingResult) {
        try {
            runSyncGuarded(context);
        } catch (Exception ignored) {
        } finally {
            // This runs whether the sync succeeded or threw, so one failed request does not end
            // the alarm chain. If the sync turned polling off, isEnabled is false and no new alarm
            // is armed.
            try {
                if (isEnabled(context)) {
                    scheduleAlarm(context, getIntervalSeconds(context) * 1000L);
                }
            } catch (Exception ignored) {
            }
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }

    private static void runSyncGuarded(Context context) throws IOException, JSONException {
        // A sync already in progress makes this call return without fetching, though the caller
        // still re-arms the alarm.
        if (!syncRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            fetchNotifications(context);
        } finally {
            syncRunning.set(false);
        }
    }

    private static void fetchNotifications(Context context) throws IOException, JSONException {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String server = preferences.getString("server", "");
        String email = preferences.getString("email", "");
        String deviceKey = resolveDeviceKey(context, preferences);
        if (server == null || server.isEmpty() || email == null || email.isEmpty() || deviceKey == null || deviceKey.isEmpty()) {
            return;
        }
        if (preferences.getBoolean("requireHttps", false) && !server.toLowerCase().startsWith("https://")) {
            return;
        }

        String encodedEmail = urlEncode(email);
        // The config request comes first, so server-side settings can change the interval, timeout
        // and HTTPS rule, or stop polling, before any notifications are fetched.
        JSONObject configPayload = fetchJson(context, buildUrl(server, "/api/mobile/config", "email=" + encodedEmail), deviceKey);
        JSONObject preferencesPayload = configPayload.optJSONObject("notificationPreferences");
        if (preferencesPayload != null) {
            String mode = preferencesPayload.optString("pushMode", "firebase").toLowerCase();
            // timerIntervalSeconds wins; otherwise timerMinutes times 60 is used, with a default
            // of 5 minutes (300 s). timerMinutes 2 gives 120; timerMinutes 0 gives 0, which is
            // raised to 60.
            int intervalSeconds = clampIntervalSeconds(preferencesPayload.optInt("timerIntervalSeconds", preferencesPayload.optInt("timerMinutes", 5) * 60));
            JSONObject appSettingsPayload = configPayload.optJSONObject("appSettings");
            int timeoutSeconds = appSettingsPayload == null
                ? preferences.getInt("timeoutSeconds", 5)
                : appSettingsPayload.optInt("apiTimeoutSeconds", preferences.getInt("timeoutSeconds", 5));
            // This is true only when appSettings is present and its requireHttps, or the stored
            // value as default, is true. Without appSettings it is stored as false.
            boolean requireHttps = appSettingsPayload != null && appSettingsPayload.optBoolean("requireHttps", preferences.getBoolean("requireHttps", false));
            preferences.edit()
                .putInt("intervalSeconds", intervalSeconds)
                .putInt("timeoutSeconds", clampTimeoutSeconds(timeoutSeconds))
                .putBoolean("requireHttps", requireHttps)
                .apply();
            // Polling is turned off when the server now demands HTTPS for a plain URL, or when
            // pushMode is anything but "timer". A missing pushMode counts as "firebase". Without
            // notificationPreferences, both checks are skipped.
            if (requireHttps && !server.toLowerCase().startsWith("https://")) {
                disableTimerPush(context);
                return;
            }
            if (!"timer".equals(mode)) {
                disableTimerPush(context);
                return;
            }
        }

        // With no saved cursor, the window reaches back max(300, interval) seconds. An interval of
        // 600 looks back 10 minutes; an interval of 120 still looks back 5.
        String sinceUtc = preferences.getString("lastCheckUtc", "");
        if (sinceUtc == null || sinceUtc.isEmpty()) {
            sinceUtc = Instant.now().minusSeconds(Math.max(300, getIntervalSeconds(context))).toString();
        }

        String query = "email=" + encodedEmail + "&sinceUtc=" + urlEncode(sinceUtc);
        JSONObject notificationsPayload = fetchJson(context, buildUrl(server, "/api/mobile/notifications", query), deviceKey);
        // The cursor moves to the server's clock, not the device's, and only when the field is
        // present. A response without it leaves the same since value for the next run.
        String serverTimeUtc = notificationsPayload.optString("serverTimeUtc", "");
        if (serverTimeUtc != null && !serverTimeUtc.isEmpty()) {
            preferences.edit().putString("lastCheckUtc", serverTimeUtc).apply();
        }

        JSONArray notifications = notificationsPayload.optJSONArray("notifications");
        if (notifications == null) {
            return;
        }

        // Only the first ten entries are shown; any later entries in the array are skipped this
        // run.
        int maxNotifications = Math.min(10, notifications.length());
        for (int index = 0; index < maxNotifications; index++) {
            JSONObject item = notifications.optJSONObject(index);
            if (item == null) {
                continue;
            }
            // Missing fields get defaults; a ticketId of 0 adds no ticket extra to the open
            // intent.
            showTicketNotification(
                context,
                item.optString("title", "BS29 Tickets"),
                item.optString("message", "Ticket wurde geändert."),
                item.optString("notificationId", ""),
                item.optInt("ticketId", 0)
            );
        }
    }

    /**
     * The HTTP status is not checked. A response of 400 or more is read from the error stream and
     * parsed like a success, an empty body becomes an empty JSONObject, and a non-JSON body throws
     * JSONException. The timeout is read fresh on each call.
     */
    private static JSONObject fetchJson(Context context, String url, String deviceKey) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            int timeoutMilliseconds = getTimeoutSeconds(context) * 1000;
            connection.setConnectTimeout(timeoutMilliseconds);
            connection.setReadTimeout(timeoutMilliseconds);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + deviceKey);

            int statusCode = connection.getResponseCode();
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = readStream(stream);
            return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * readLine drops line breaks, so the lines are joined directly; JSON is unaffected, since a
     * raw newline can only be whitespace there.
     */
    private static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static String buildUrl(String server, String path, String query) {
        String baseUrl = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        String safeQuery = query == null || query.isEmpty() ? "" : "?" + query;
        return baseUrl + path + safeQuery;
    }

    /**
     * This is form encoding: a space becomes '+' and '@' becomes %40.
     */
    private static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT makes every call replace the pending alarm
     * rather than add one. ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device,
     * and setAndAllowWhileIdle may fire in Doze, where the system limits how often. A negative
     * delay counts as 0.
     */
    private static void scheduleAlarm(Context context, long delayMilliseconds) {
        if (!isEnabled(context)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = createAlarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAtMilliseconds = SystemClock.elapsedRealtime() + Math.max(0L, delayMilliseconds);
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMilliseconds, pendingIntent);
    }

    private static void cancelAlarm(Context context) {
        // FLAG_NO_CREATE returns null when no matching alarm intent exists, so nothing is
        // cancelled then. Otherwise both the alarm and the PendingIntent are cancelled.
        PendingIntent pendingIntent = createAlarmIntent(context, PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
    }

    /**
     * Schedule and cancel must build the same component, action and request code 2930 for the
     * PendingIntent lookups to match.
     */
    private static PendingIntent createAlarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, TimerPushAlarmReceiver.class);
        intent.setAction("de.bs29.ticketapp.TIMER_PUSH_ALARM");
        return PendingIntent.getBroadcast(
            context,
            2930,
            intent,
            flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    /**
     * The default of 300 applies when no interval was ever stored.
     */
    private static int getIntervalSeconds(Context context) {
        return clampIntervalSeconds(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt("intervalSeconds", 300));
    }

    private static int getTimeoutSeconds(Context context) {
        return clampTimeoutSeconds(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt("timeoutSeconds", 5));
    }

    private static int clampIntervalSeconds(int value) {
        if (value < 60) return 60;
        if (value > 3600) return 3600;
        return value;
    }

    /**
     * Unlike the interval, values below the range map to 5, not to the minimum: 0 gives 5, 90
     * gives 60, and 10 stays 10.
     */
    private static int clampTimeoutSeconds(int value) {
        if (value < 1) return 5;
        if (value > 60) return 60;
        return value;
    }

    private static void showTicketNotification(
        Context context,
        String title,
        String message,
        String notificationId,
        int ticketId
    ) {
        // On Android 13 and later, without POST_NOTIFICATIONS the item is dropped quietly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        createNotificationChannels(context);
        cancelNotification(context);

        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (ticketId > 0) {
            openApp.putExtra("ticketId", ticketId);
        }

        // The same int serves as request code and notification id, so items with different ids
        // keep separate PendingIntents and FLAG_UPDATE_CURRENT does not overwrite another item's
        // ticketId extra.
        int requestCode = NotificationIds.nextNotificationIdFor(context, notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Below Android O there is no channel, so setPriority and setDefaults decide how the alert
        // behaves; on O and later the channel's importance applies.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationBuilders.createBuilder(context, CHANNEL_ID)
            : new Notification.Builder(context);

        Notification notification = builder
            .setSmallIcon(NotificationResources.smallIconResId)
            .setContentTitle(title == null || title.isEmpty() ? "BS29 Tickets" : title)
            .setContentText(message == null || message.isEmpty() ? "Ticket wurde geändert." : message)
            .setStyle(new Notification.BigTextStyle().bigText(message == null || message.isEmpty() ? "Ticket wurde geändert." : message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(requestCode, notification);
        }
    }

    private static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(2929);
        }
    }

    /**
     * Creating a channel that already exists updates only its name and description, so the
     * vibration, light and badge settings take effect when the channel is first made.
     */
    private static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel ticketChannel = NotificationChannels.create(
            CHANNEL_ID,
            "Ticket",
            NotificationManager.IMPORTANCE_HIGH
        );
        ticketChannel.setDescription("Ticket-Benachrichtigungen");
        ticketChannel.enableVibration(true);
        ticketChannel.enableLights(true);
        ticketChannel.setLightColor(Color.BLUE);
        ticketChannel.setShowBadge(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.deleteNotificationChannel(LEGACY_CHANNEL_ID);
            manager.deleteNotificationChannel(OLD_SPLIT_CHANNEL_ID);
            manager.deleteNotificationChannel(OLD_CHANNEL_ID);
            manager.createNotificationChannel(ticketChannel);
        }
    }

    /**
     * The secure store wins. If it is empty and a plain-preference key exists, that key is copied
     * over; the plain entry is removed whenever present, whether or not the copy succeeded.
     */
    private static String resolveDeviceKey(Context context, SharedPreferences preferences) {
        String secureDeviceKey = DeviceKeyStore.readDeviceKey(context);
        String legacyDeviceKey = preferences.getString("deviceKey", "");
        if ((secureDeviceKey == null || secureDeviceKey.isEmpty())
            && legacyDeviceKey != null
            && !legacyDeviceKey.isEmpty()) {
            try {
                DeviceKeyStore.saveDeviceKey(context, legacyDeviceKey);
                secureDeviceKey = legacyDeviceKey;
            } catch (Exception ignored) {
            }
        }
        if (legacyDeviceKey != null && !legacyDeviceKey.isEmpty()) {
            preferences.edit().remove("deviceKey").apply();
        }
        return secureDeviceKey;
    }
}
