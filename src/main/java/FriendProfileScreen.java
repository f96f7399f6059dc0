/**
 * Profile of one other user, listing their updates and the action items that buildMenu adds.
 * isLocked stays set from showFriend until buildMenu clears it.
 */
public class FriendProfileScreen extends OverlayScreen implements ItemActionListener {
  /**
   * Set by showFriend; tiles and feed updates for any other user id are dropped against it.
   */
  private Photo friend;
  private ImageLabelItem moreOptionsItem = new ImageLabelItem("More Options", ImageBank.bust, (byte) 1, this);
  private ImageLabelItem addFriendItem;
  private ImageLabelItem sendMessageItem;
  private ImageLabelItem viewFriendsItem;
  private ImageLabelItem removeFriendItem;
  /**
   * Grows with each showFriend call, giving names P0, P1 and so on; the same name is passed to
   * requestUserUpdates.
   */
  private int historyIndex;

  public FriendProfileScreen() {
    super("Friendura", true, false);
    moreOptionsItem.setShowTrailingIcon(true);
    moreOptionsItem.actionLabel = "More";

    addFriendItem = new ImageLabelItem("Add Friend", ImageBank.plusIcon, (byte) 2, null, this);
    addFriendItem.setShowTrailingIcon(false);
    removeFriendItem = new ImageLabelItem("Remove Friend", ImageBank.subtractIcon, this);

    sendMessageItem = new ImageLabelItem("Send Message", ImageBank.envelope, this);
    sendMessageItem.actionLabel = "Send Message";

    viewFriendsItem = new ImageLabelItem("View Friends", ImageBank.bust, this);
  }

  public void showFriend(Photo friend) {
    // Opening one's own id goes to the profile screen and leaves this screen's friend and items as
    // they were.
    if(friend.getUserId() == Main.session.getUserId()) {
      Main.profileScreen.show();
      return;
    }
    this.friend = friend;
    isLocked = true;
    registerName("P" + historyIndex++);
    // Cleared before the profile and updates are requested, so items added in reply start from an
    // empty list.
    clear();
    Main.requestProfile(friend.getUserId());
    Main.requestUserUpdates(getScreenName(), friend.getUserId(), 10);
    show((byte) 1);
  }

  public void addProfileTile(long id, long seen, String name, String content) {
    if(id != friend.getUserId()) return;
    Item update = new ImageTile(seen, name, content, true, this);
    update.actionLabel = "View";
    addItem(update);
  }

  public Photo getFriend() {
    return friend;
  }

  public void onFeedUpdated(UpdateItem update) {
    // Unlike onFeedAdded, this repaints at once after placing the update.
    if(update.getUser().getUserId() != friend.getUserId()) return;
    insertUpdateSorted(update.getDetails());
    repaint();
  }

  public void onFeedAdded(UpdateItem update) {
    if(update.getUser().getUserId() != friend.getUserId()) return;
    insertUpdateSorted(update.getDetails());
  }

  // Keeps updates ordered newest first.
  private void insertUpdateSorted(CommentItem update) {
    // Skips items that are not comments and inserts before the first strictly older comment, so
    // equal timestamps go after existing ones; with existing comments at 50 and 30, a new 40 lands
    // at 30's index, and with no older comment it is appended.
    for (int i = 0; i < size(); i++) {
      Item item = getItemAt(i);
      if (!(item instanceof CommentItem)) continue;
      CommentItem comment = (CommentItem) item;
      if (update.getTimestamp() <= comment.getTimestamp()) continue;
      insertItem(update, i);
      return;
    }
    addItem(update);
  }

  public void buildMenu() {
    // For an existing friend, a list with more than one item gets More Options at the top, while a
    // list of one item gets the message and view-friends items instead. A non-friend gets the
    // add-friend and message items.
    if(FriendUser.exists(friend.getUserId())) {
      if(size() > 1) {
        insertItem(moreOptionsItem, 0);
        scrollToItem(moreOptionsItem);
      }
      else {
        sendMessageItem.setText("Send " + friend.getTitle() + " a private message.");
        addItem(sendMessageItem);
        viewFriendsItem.setText("View " + TextUtil.possessive(friend.getTitle()) + " friends.");
        addItem(viewFriendsItem);
      }
    }
    else {
      addFriendItem.setText("Add " + friend.getTitle() + " as a friend to see their updates.");
      addItem(addFriendItem);
      sendMessageItem.setText("Send " + friend.getTitle() + " a private message.");
      addItem(sendMessageItem);
    }
    // Releases the lock taken in showFriend.
    isLocked = false;
    repaint();
  }

  public void onItemAction(Item item) {
    if(item == moreOptionsItem) {
      Main.friendMenuScreen.showFriendMenu(friend);
    }
    else if(item instanceof ImageTile) {
      // Every tile opens the friend's own image id, not anything taken from the tile.
      Main.photoScreen.showPhoto(friend.getImageId());
    }
    else if(item == sendMessageItem) {
      Main.inboxScreen.getConversation(friend.getUserId(), true).open(true);
    }
    else if(item == addFriendItem) {
      Main.sendFriendAction(friend.getUserId(), false);
    }
    else if(item == viewFriendsItem) {
      Main.userFriendsScreen.showFriendsOf(friend);
    }
  }
}
