/*
 * Shows the news feed as a tab: the share button at index 0, an optional unread-notification badge
 * at index 1, then update items kept newest first by timestamp. The feed is requested the first
 * time the screen is shown, and the dispatcher then passes items in through addNewsItem and
 * refreshNewsItem, which do nothing until that first show. Items that arrive while the screen is
 * hidden set a pending flag and are scrolled to on the next show. The screen also answers a quit
 * dialog, and refresh calls redraw item dates.
 */
import javax.microedition.lcdui.Graphics;

/**
 * News screen
 */
public class NewsScreen extends OverlayScreen implements ItemActionListener, SelectionHandler, DialogActions, Refreshable {
    /**
     * Static, so every NewsScreen shares these items; the constructor assigns them.
     */
    private static ImageLabelItem shareButton;
    private static ImageLabelItem notificationItem;
    private boolean notificationShown = false;
    private boolean newNewsPending = false;
    /**
     * Suffix for the name registered on first show; it starts at 0, so the first name is F0.
     */
    private int keyCounter;
    private boolean initialized;
    /**
     * Counts refresh calls; dates are redrawn once it passes 60.
     */
    private int refreshTicks = 0;
    /**
     * The newest item that arrived while the screen was hidden. The next show scrolls to it.
     */
    private CommentItem newestUnseen;

    /**
     * Creates new News screen
     */
    public NewsScreen() {
        super("News", false, false);
        OverlayScreen.addTab(this);
        this.initialized = false;
        // The badge is created here but inserted into the list only when a positive count arrives.
        this.notificationItem = new ImageLabelItem("", ImageBank.asterix, (byte) 2, this);
        this.notificationItem.actionLabel = "View";
        this.notificationItem.setShowTrailingIcon(true);
        this.shareButton = new SelectableListItem("Share an update", ImageBank.speechBubble, null, this);
        shareButton.addCommand("Share a thought");
        shareButton.addCommand("Share a photo");
        this.shareButton.actionLabel = "Update";
        this.shareButton.setStyle((byte) 1);
        this.shareButton.setShowTrailingIcon(true);
        addItem(shareButton);
        RefreshTask.addUpdatable(this);
    }

    /**
     * Requests the news the first time the screen is shown
     */
    public void showNotify() {
        super.showNotify();

        // Runs once: it locks the screen, registers a name and sends the feed request. The lock
        // stays on until onListLoaded.
        if (!initialized) {
            this.isLocked = true;
            this.initialized = true;
            // The request carries this name, and server replies that carry a screen name are
            // matched against it.
            this.registerName("F" + keyCounter++);
            requestNews();
        }
        // Being shown clears the pending flag, so hasBadge then depends only on unread
        // notifications.
        newNewsPending = false;
        if (newestUnseen != null) {
            scrollToItem(newestUnseen);
            newestUnseen = null;
        }
    }

    /**
     * Moves to the next line
     */
    protected void moveNext() {
        super.moveNext();
        if (selectedIndex >= size() - 2) {
        }
    }

    /**
     * Paints background
     */
    protected void paintBackground(Graphics g) {
        super.paintBackground(g);
        // One item means only the share button is in the list, so the empty-feed hint is drawn.
        if (size() == 1) {
            paintText(g, "You have no news.\n\nGo to Friends and Find Friends to add Friends.");
        }
    }

    /**
     * Shows or hides the notification badge for the given count
     */
    public void updateNotificationCount(int count) {
        if (count > 0) {
            showNotificationBadge(count);
            // Sound and vibration follow any positive count when the alert setting is on,
            // including a repeat of the same count.
            if (Main.session.alertNotification) {
                Assets.play((byte)1);
                Main.vibrate();
            }
        } else {
            hideNotificationBadge();
        }
    }

    /**
     * Shows badge
     */
    private void showNotificationBadge(int count) {
        if (count == 1) {
            // E.g. 1 gives "1 New Notification" and 3 gives "3 New Notifications".
            this.notificationItem.label = count + " New Notification";
        } else {
            this.notificationItem.label = count + " New Notifications";
        }
        if (!notificationShown) {
            // Index 1 places the badge right after the share button; notificationShown stops a
            // second insert while later counts only change the label.
            insertItem(this.notificationItem, 1);
            notificationShown = true;
        }
        if (isShown()) {
            this.repaint();
        }
    }

    /**
     * Hides badge
     */
    private void hideNotificationBadge() {
        if (!notificationShown) {
            return;
        }
        removeItem(this.notificationItem, true);
        notificationShown = false;
        if (isShown()) {
            this.repaint();
        }
    }

    /**
     * Tells if there is unseen news or unread notifications
     */
    protected boolean hasBadge() {
        return newNewsPending || Notification.getUnreadCount() > 0;
    }

    /**
     * Requests news
     */
    public void requestNews() {
        Main.connection.sendPair("FG", getScreenName());
    }

    /**
     * Ends loading
     */
    public void onListLoaded() {
        isLocked = false;
        repaint();
    }

    /**
     * Adds news item
     */
    public void addNewsItem(UpdateItem newsItem) {
        if (!initialized) {
            return;
        }
        // The item is inserted whether or not the screen is shown; the hidden case also records it
        // for scrolling.
        insertSorted(newsItem.getDetails());

        if (!isShown()) {
            newNewsPending = true;
            // Only the latest hidden arrival is kept; each one replaces the one before.
            markNew(newsItem.getDetails());
        }
        if (Main.session.alertNewsUpdate) {
            Assets.play((byte)2);
            Main.vibrate();
        }
        repaint();
    }

    /**
     * Refreshes news item
     */
    public void refreshNewsItem(UpdateItem privateUpdateItems) {
        if (!initialized) {
            return;
        }
        // The record goes through the same sorted insert as a new item, but without alerts or the
        // pending flag.
        insertSorted(privateUpdateItems.getDetails());
    }

    private void markNew(CommentItem item) {
        newestUnseen = item;
    }

    /**
     * Inserts items date-sorted, newest first
     */
    private void insertSorted(CommentItem assessorId) {

        // The new item goes before the first update with an older timestamp, and non-update items
        // such as the share button are skipped. E.g. with times 90 and 70, a new 80 takes the 70's
        // index; an equal time goes after existing ones; if none is older, it is appended.
        for (int i = 0; i < size(); i++) {
            Item item = getItemAt(i);
            if (!(item instanceof CommentItem)) {
                // IGNORE
            } else {
                CommentItem other = (CommentItem) item;

                if (assessorId.getTimestamp() > other.getTimestamp()) {
                    insertItem(assessorId, i);
                    return;
                }
            }
        }
        addItem(assessorId);
    }

    /**
     * Adds one to the comment count of the item for the given update id
     */
    public void incrementCommentCount(long key) {
        // Only the first item with this update id is counted.
        for (int i = 0; i < size(); i++) {
            if (!(getItemAt(i) instanceof CommentItem)) {
                // IGNORE
            } else {
                CommentItem entry = (CommentItem) getItemAt(i);
                if (entry.getUpdateId() == key) {
                    entry.incrementComments();
                    return;
                }
            }
        }

    }

    /**
     * Refreshes item times every 60 ticks
     */
    public void refresh() {
        refreshTicks++;
        // The counter must exceed 60 and is then reset to 0, so dates are redrawn on every 61st
        // call.
        if (refreshTicks > 60) {
            refreshTicks = 0;
            for (int i = 0; i < size(); i++) {
                if (!(getItemAt(i) instanceof CommentItem)) {
                    // IGNORE
                } else {
                    CommentItem commentItem = (CommentItem) getItemAt(i);
                    commentItem.refreshDate();
                }
            }
            repaint();
        }
    }

    /**
     * On item action
     */
    public void onItemAction(Item actionLstr) {
        if (actionLstr == notificationItem) {
            Main.unreadNotificationsScreen.performAction();
        }
    }

    /**
     * On select
     */
    public void onSelect(String source) {
        if (source == "Share a thought") {
            // The chosen command picks the mode: 0 for a thought, 1 for a photo.
            Main.sendUpdateScreen.setMode((byte) 0);
            Main.sendUpdateScreen.show();
        } else if (source == "Share a photo") {
            Main.sendUpdateScreen.setMode((byte) 1);
            Main.sendUpdateScreen.show();
        }
    }

    /**
     * On action
     */
    public void onAction() {
    }

    /**
     * Confirm label
     */
    public String getConfirmLabel() {
        return "Quit";
    }

    /**
     * Cancel label
     */
    public String getCancelLabel() {
        return "Cancel";
    }

    /**
     * On confirmation
     */
    public void onConfirm() {
         Main.midlet.shutdown();
    }

    /**
     * On cancel
     */
    public void onCancel() {
        Main.infoScreen.close();
    }
}
