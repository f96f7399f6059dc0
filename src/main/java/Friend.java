/**
 * A Photo that shows this friend's profile screen when its item is activated.
 */
public class Friend extends Photo implements ItemActionListener {

	public Friend(long userId, long imageId, String name) { super(userId, imageId, name); }

	public void onItemAction(Item item) {
		Main.friendProfileScreen.showFriend(this);
	}

}
