package notification;

public abstract class NotificationResources {
    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static int smallIconResId = 2131165307;
}
