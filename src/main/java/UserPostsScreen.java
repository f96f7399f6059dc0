public class UserPostsScreen extends OverlayScreen
{
    private Photo user;

    public UserPostsScreen()
    {
        super("Friends", true, false);
    }

    public void setUser(Photo user)
    {
        this.user = user;
        // Clears old posts and shows loading before requesting this user's posts.
        clear();
        isLocked = true;
        show((byte) 1);
        Main.requestFriendList(user.getUserId());
    }

    public void addPost(long sender, long seq, long seqno, String caption, String username)
    {
        // Posts from any other sender are dropped. setUser must have run first.
        if(user.getUserId()!=sender)
            return;

        FriendEntry entry = new FriendEntry(seq, seqno, caption, username);
        addItem(entry.getView());
    }

    public void onDeactivate()
    {
        isLocked = false;
        repaint();
    }

}
