/*
 * Builds an overlay menu of commands for one user: an existing friend (message, view friends,
 * remove) or a pending request (accept, decline). Each choice is sent on to another screen or to
 * the server. Both show methods store the user in friend before filling the list, and paintTitle
 * and every action read that field, so one of them must run before the screen is painted or used.
 * Removal first opens a confirmation popup that calls back onConfirm on this object, and onConfirm
 * sends the removal to the server.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Commands for a friend or a friend request
 */
public class FriendMenuScreen extends OverlayScreen implements ItemActionListener, DialogActions {

    /**
     * The five command items are created once and reused; each show call clears the list, re-adds
     * only the items for its mode and rewrites their texts with the current user's name.
     */
    private ImageLabelItem sendMessageCommand = new ImageLabelItem("Send Message", ImageBank.envelope, this);
    private ImageLabelItem viewFriendsCommand = new ImageLabelItem("View Friends", ImageBank.bust, this);
    private ImageLabelItem removeFriendCommand = new ImageLabelItem("Remove Friend", ImageBank.subtractIcon, this);
    private ImageLabelItem acceptCommand = new ImageLabelItem("Accept", ImageBank.plusIcon, this);
    private ImageLabelItem declineCommand = new ImageLabelItem("Decline", ImageBank.subtractIcon, this);
    private Photo friend;

    /**
     * Creates new Commands screen
     */
    public FriendMenuScreen() {
        super("Friendura", true, true);
        // The header fits the larger of one title-font line or one thumbnail, each with 2 pixels
        // above and below, plus 2 more; e.g. a 14-pixel font gives 18 and a 24-pixel thumbnail
        // gives 28, so the header is 28 + 2 = 30.
        int minHeight = 2 + Theme.titleFont.getHeight() + 2;
        int newHeight = 2 + Main.thumbnailHeight + 2;
        if (newHeight > minHeight) {
            minHeight = newHeight;
        }
        minHeight += 2;
        // getContentTop() minus one is added to the header height, so the value passed also covers
        // the area above the content.
        setTitleHeight(getContentTop() - 1 + minHeight);
    }

    /**
     * Shows friend menu
     */
    public void showFriendMenu(Photo u) {
        this.friend = u;
        clear();
        sendMessageCommand.setText("Send " + u.getDisplayTitle() + " a message.");
        viewFriendsCommand.setText("View " + TextUtil.possessive(u.getDisplayTitle()) + " friends.");
        removeFriendCommand.setText("Remove " + u.getDisplayTitle() + " as a friend. You will no longer see their updates.");
        addItem(sendMessageCommand);
        addItem(viewFriendsCommand);
        addItem(removeFriendCommand);
        show((byte) 1);
    }

    /**
     * Shows request menu
     */
    public void showRequestMenu(FriendRequest request) {
        // Only the request's user is kept; the request object itself is not stored.
        this.friend = request.getUser();
        clear();
        acceptCommand.setText("Add " + friend.getDisplayTitle() + " as a friend to chat and see their updates.");
        declineCommand.setText("Decline " + friend.getDisplayTitle() + " as a friend.");
        addItem(acceptCommand);
        addItem(declineCommand);
        show((byte) 1);
    }

    /**
     * Paints title
     */
    protected void paintTitle(Graphics g) {

        // friend is read without a null check, so painting relies on a show method having set it
        // first.
        OverlayScreen.paintHeaderBar(g, getContentTop(), title, friend.getTitle(),
                friend.getImage(), null);
    }

    /**
     * On item action
     */
    public void onItemAction(Item action) {
        if (action == sendMessageCommand) {
            Main.inboxScreen.getConversation(friend.getUserId(), true).open(true);
        } else if (action == viewFriendsCommand) {
            Main.userFriendsScreen.showFriendsOf(friend);
        } else if (action == removeFriendCommand) {
            // This screen passes itself as the popup's DialogActions, so the answer comes back to
            // onConfirm or onCancel below.
            OverlayScreen.openPopup((byte) 1, "Delete", "If you remove " + friend.getTitle() + ", you will no longer see their updates or chat messages. Are you sure you want to delete " + friend.getTitle() + "?", this, (byte) 2);
        } else if (action == acceptCommand) {
            // Accept and decline both return to the friends screen right after sending, without
            // waiting for a server reply.
            Main.sendFriendAction(friend.getUserId(), false);
            Main.friendsScreen.show();
        } else if (action == declineCommand) {
            Main.declineFriendRequest(friend.getUserId());
            Main.friendsScreen.show();
        }
    }

    /**
     * Confirm label
     */
    public String getConfirmLabel() {
        return "Remove Friend";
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
        Main.friendsScreen.show();
        // Only the user id is sent with the removal; the friends screen is shown before the
        // message goes out.
        Main.connection.sendPair("FBI", String.valueOf(friend.getUserId()));
    }

    /**
     * On cancel
     */
    public void onCancel() {
    }
}
