/*
 * Passes the six settings fields, as typed, to TimerPushScheduler.enableTimerPush on Enable and
 * calls disableTimerPush on Disable. Each onCreate re-arms from stored settings and, from API 33,
 * asks for the notification permission. The ticket id of the launching intent, or of one delivered
 * later to onNewIntent, sets the ticket view.
 */
package de.bs29.ticketapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The settings screen for timer push, and the target of every posted ticket notification.
 */
public class MainActivity extends Activity {
    private EditText serverField;
    private EditText emailField;
    private EditText deviceKeyField;
    private EditText intervalField;
    private EditText timeoutField;
    private CheckBox requireHttpsBox;
    private TextView ticketView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        serverField = findViewById(R.id.server);
        emailField = findViewById(R.id.email);
        deviceKeyField = findViewById(R.id.device_key);
        intervalField = findViewById(R.id.interval_seconds);
        timeoutField = findViewById(R.id.timeout_seconds);
        requireHttpsBox = findViewById(R.id.require_https);
        ticketView = findViewById(R.id.ticket);

        // Empty interval and timeout fields become 300 and 5 seconds via readSeconds; other text
        // goes on untrimmed.
        findViewById(R.id.enable).setOnClickListener(view -> TimerPushScheduler.enableTimerPush(
            this,
            serverField.getText().toString(),
            emailField.getText().toString(),
            deviceKeyField.getText().toString(),
            readSeconds(intervalField, 300),
            readSeconds(timeoutField, 5),
            requireHttpsBox.isChecked()
        ));
        findViewById(R.id.disable).setOnClickListener(view -> TimerPushScheduler.disableTimerPush(this));

        // Runs on every creation, so stored enabled settings re-arm the alarm each time the screen
        // is built.
        TimerPushScheduler.rescheduleFromSettings(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        showTicket(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would still return the launching intent and its older
        // ticket id.
        setIntent(intent);
        showTicket(intent);
    }

    /**
     * The notification puts "ticketId" only for ids above 0; without one no ticket is shown.
     */
    private void showTicket(Intent intent) {
        int ticketId = intent.getIntExtra("ticketId", 0);
        // getString formats R.string.ticket with the id, giving "Ticket #17" for 17 in
        // MainActivityTest; zero or a negative id clears the view.
        ticketView.setText(ticketId > 0 ? getString(R.string.ticket, ticketId) : "");
    }

    /**
     * Blank or non-numeric text yields the fallback; any parsed value passes unchecked, so "-5"
     * arrives as -5.
     */
    private static int readSeconds(EditText field, int fallback) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
