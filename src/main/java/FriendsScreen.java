/*
 * Friends tab listing a find button, an optional requests button and friend views in title order.
 * It owns the add-friends menu and the requests screen. It forwards request changes to the
 * requests screen, then updates the requests button's label and whether it is shown. Friend views
 * arrive through onFriendAdded and leave through onFriendRemoved.
 */
import javax.microedition.lcdui.Graphics;

public class FriendsScreen extends OverlayScreen implements ItemActionListener {
    private ImageLabelItem findButton;
    private ImageLabelItem requestsButton;
    public AddFriendsMenu addFriends;
    private FriendRequestsScreen requests;

    public FriendsScreen() {
        super("Friends", false, false);
        OverlayScreen.addTab(this);

        addFriends = new AddFriendsMenu();
        requests = new FriendRequestsScreen();

        findButton = new ImageLabelItem("Find & add friends",
                ImageBank.plusIcon, (byte) 1, this);

        findButton.actionLabel = "Add Friends";
        findButton.setShowTrailingIcon(true);
        addItem(findButton);

        // Not added here; updateRequestsButton inserts it only while at least one request exists.
        requestsButton = new ImageLabelItem("", ImageBank.asterix,
                (byte) 2, this);

        requestsButton.actionLabel = "View";
        requestsButton.setShowTrailingIcon(true);
    }

    protected void paintBackground(Graphics g) {
        super.paintBackground(g);

        // only the find button is present
        if (size() == 1) {
            paintText(g, "You have no Friends.\n\nClick Find Friends to add Friends.");
        }
    }

    /**
     * The label counts the requests, e.g. 1 gives "1 friend request" and 3 gives "3 friend
     * requests". The button goes in at index 1, right after the find button, unless it is already
     * there, and is removed when the count drops to zero.
     */
    private void updateRequestsButton() {
        if (requests.size() > 0) {
            if (requests.size() == 1) {
                requestsButton.label = requests.size() + " " + "friend request";
            } else if (requests.size() > 1) {
                requestsButton.label = requests.size() + " " + "friend requests";
            }

            if (getItemAt(1) != requestsButton) {
                insertItem(requestsButton, 1);
            }
        } else {
            removeItem(requestsButton, true);
        }
        repaint();
    }

    public boolean hasBadge() {
        return requests.size() > 0;
    }

    public void onRequestAdded(FriendRequest request) {
        requests.onRequestAdded(request);
        updateRequestsButton();
    }

    public void onRequestRemoved(FriendRequest request) {
        requests.onRequestRemoved(request);
        updateRequestsButton();
    }

    /**
     * Skips non-profile items such as the buttons and inserts before the first friend whose title
     * is greater, else appends; e.g. with Ann and Cid shown, Bob goes before Cid.
     */
    public void onFriendAdded(FriendUser user) {
        for (int i = 0; i < size(); i++) {
            Item item = getItemAt(i);
            if (item instanceof ProfileItem2) {
                if (((ProfileItem2) item).getOwner().getTitle().compareTo(
                        user.getTitle()) > 0) {
                    insertItem(user.getView(), i);
                    return;
                }
            }
        }
        addItem(user.getView());
    }

    public void onFriendRemoved(FriendUser user) {
        removeItem(user.getView(), true);
    }

    public void onListLoaded() {
        isLocked = false;
        repaint();
    }

    public void onItemAction(Item sender) {

        if (sender == findButton) {
            addFriends.show((byte) 1);

        } else if (sender == requestsButton)
            requests.show();
    }
}
