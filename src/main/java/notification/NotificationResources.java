/*
 * Holds the resource id used as the notifications' small icon.
 */
package notification;

import de.bs29.ticketapp.R;

public abstract class NotificationResources {
    public static int smallIconResId = R.drawable.ic_notification;
}
