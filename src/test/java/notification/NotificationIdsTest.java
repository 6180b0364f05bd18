/*
 * Checks that NotificationIds hands out ids from one counter stored as lastNotificationId, shared
 * by calls with and without a tag.
 */
package notification;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationIdsTest {
    @Test
    public void idsRiseFromOneAndRestartAtOneAfterTheLastOrANegativeValue() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences ids = context.getSharedPreferences("bs29_notification_ids", 0);

        assertEquals(1, NotificationIds.nextNotificationId(context));
        assertEquals(2, NotificationIds.nextNotificationIdFor(context, "n-17-1"));
        // The same tag twice still gets a fresh id each time.
        assertEquals(3, NotificationIds.nextNotificationIdFor(context, "n-17-1"));

        ids.edit().putInt("lastNotificationId", 2147483645).commit();
        assertEquals(2147483646, NotificationIds.nextNotificationId(context));
        // After 2147483646 comes 1, so 2147483647 is never issued.
        assertEquals(1, NotificationIds.nextNotificationId(context));

        ids.edit().putInt("lastNotificationId", -7).commit();
        // A stored -7 also restarts the sequence at 1.
        assertEquals(1, NotificationIds.nextNotificationId(context));
    }
}
