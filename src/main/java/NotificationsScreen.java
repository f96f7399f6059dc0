/*
 * Lists notifications fetched from the server for a registered screen name. performAction clears
 * and locks the list, sends the request named by actionName (with actionCount when it is positive)
 * and shows the screen. The dispatcher then adds items and ends with onListLoaded, which resets
 * the unread count, unlocks the list and selects the first row.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Notifications screen
 */
public class NotificationsScreen extends OverlayScreen {

    private String actionName;
    private int actionCount = -1;

    /**
     * Creates new Notifications screen
     */
    public NotificationsScreen(String name, String actionName,
            int actionCount) {
        super("Notifications", true, false);
        this.actionName = actionName;
        this.actionCount = actionCount;
        registerName(name);
    }

    /**
     * Clears the list, requests the notifications and shows the screen
     */
    public void performAction() {
        clear();
        this.isLocked = true;
        // A null actionName shows the screen without sending a request, so it stays locked.
        if (actionName != null) {
            if (actionCount > 0) {
                // E.g. actionCount 20 sends "20" as a third field; 0 or less sends only the name
                // and screen.
                Main.connection.sendTriple(actionName, getScreenName(), actionCount + "");
            } else {
                Main.connection.sendPair(actionName, getScreenName());
            }
        }
        show();
    }

    public void show() {
        super.show((byte) 1);
    }

    /**
     * Paints background
     */
    protected void paintBackground(Graphics g) {
        super.paintBackground(g);

        // While locked, the empty-list text is not drawn.
        if (this.isLocked) {
            // STILL LOADING
            return;
        }
        if (size() == 0) {
            paintText(g, "You have no notifications.");
        }
    }

    /**
     * Adds notification
     */
    public void addNotification(Notification notification) {
        addItem(notification.getDetails());
    }

    /**
     * Resets the unread count and ends loading
     */
    public void onListLoaded() {
        Notification.setUnreadCount(0);
        this.isLocked = false;
        // Unread count and lock are reset before the first row is selected.
        selectIndex(0);
    }
}
