package notification;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class NotificationIds {
    /**
     * Static synchronized methods share one lock, so concurrent callers in one process never get
     * the same id. The first id is 1. A stored 2147483646 or a negative value restarts the
     * sequence at 1.
     */
    public static synchronized int nextNotificationId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("bs29_notification_ids", Context.MODE_PRIVATE);
        int lastNotificationId = sharedPreferences.getInt("lastNotificationId", 0);

        // Wrap around before overflowing and never hand out a non-positive id.
        int result;
        if (lastNotificationId >= 2147483646) {
            result = 1;
        } else {
            result = lastNotificationId + 1;
        }

        if (result <= 0) {
            result = 1;
        }

        sharedPreferences.edit().putInt("lastNotificationId", result).apply();
        return result;
    }

    /**
     * The notificationId argument is ignored; ids come from the same shared counter.
     */
    public static synchronized int nextNotificationIdFor(Context context, String notificationId) {
        return nextNotificationId(context);
    }
}
