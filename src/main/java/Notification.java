/**
 * Notification
 */
public abstract class Notification extends UserHolder {

    private long notificationId;
    /**
     * Shared by all notifications; every change goes through refreshBadge, so the news screen
     * badge follows it.
     */
    private static int unreadCount = 0;

    /**
     * Creates new Notification
     */
    public Notification(String notificationId, String userId, String photoId, String name,
                               String timestamp,
                               String notificationString) {
        // All ids and the time arrive as strings and are parsed here; a non-numeric value throws
        // before the details are built.
        this.notificationId = Long.parseLong(notificationId);
        long parsedUserId, parsedPhotoId;
        parsedUserId = Long.parseLong(userId);
        parsedPhotoId = Long.parseLong(photoId);
        long creation = Long.parseLong(timestamp);
        this.loadUser(parsedUserId, parsedPhotoId, name);
        this.getUser().requestImage();
        // The details item carries this notification's id and user; the creation time, body and
        // action label are set on it afterwards.
        this.setDetails(new CommentItem(getNotificationId(), getUser(), this));
        this.getDetails().setTimestamp(creation);
        this.getDetails().setBody(notificationString);
        this.getDetails().actionLabel = "View";
    }

    /**
     * Returns the notification id
     */
    public long getNotificationId() {
        return this.notificationId;
    }

    /**
     * Adds unread
     */
    public static void addUnread(Notification noti) {
        // The passed notification is not stored; only the count grows by one.
        unreadCount++;
        refreshBadge();

    }

    /**
     * Sets the unread count
     */
    public static void setUnreadCount(int count) {
        unreadCount = count;
        refreshBadge();
    }

    /**
     * Refreshes badge
     */
    private static void refreshBadge() {
        Main.newsScreen.updateNotificationCount(unreadCount);
    }

    /**
     * Returns the unread count
     */
    public static int getUnreadCount() {
        return unreadCount;
    }
}
