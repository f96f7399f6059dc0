public class UserPostsScreen extends OverlayScreen
{
    private Photo user;

    public UserPostsScreen()
    {
        super("Friends", true, false);
    }

    public void showFriendsOf(Photo user)
    {
        this.user = user;
        // Clears the old list and shows loading before requesting this user's friends.
        clear();
        isLocked = true;
        show((byte) 1);
        Main.requestFriendList(user.getUserId());
    }

    public void addFriendEntry(long sender, long seq, long seqno, String caption, String username)
    {
        // Friends of any other user are dropped. showFriendsOf must have run first.
        if(user.getUserId()!=sender)
            return;

        FriendEntry entry = new FriendEntry(seq, seqno, caption, username);
        addItem(entry.getView());
    }

    public void onListLoaded()
    {
        isLocked = false;
        repaint();
    }

}
