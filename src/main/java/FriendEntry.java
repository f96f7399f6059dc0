/**
 * Friend entry with its own list view
 */
public class FriendEntry extends Photo implements ItemActionListener {

    private ProfileItem2 itemView;

    /**
     * Creates new Friend entry
     */
    public FriendEntry(long userId, long optionalId, String name, String additionalInfo) {
        super(userId, optionalId, name);
        requestImage();

        // The entry is both data and listener for its view, so activating the view opens this
        // friend in friendProfileScreen.
        this.itemView = new ProfileView(this, this);
        itemView.setSubtitle(additionalInfo);
    }

    /**
     * Returns the view
     */
    public Item getView() {
        return itemView;
    }

    /**
     * On item action
     */
    public void onItemAction(Item action) {
        Main.friendProfileScreen.showFriend(this);
    }
}
