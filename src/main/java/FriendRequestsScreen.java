/**
 * Lists friend request items, each new one inserted at the top; show selects the first entry
 * before showing, and each add or removal repaints.
 */
public class FriendRequestsScreen extends OverlayScreen
{

    public FriendRequestsScreen()
    {
        super("Friendura", true, false);
    }

    public void show()
    {
        selectIndex(0);
        super.show((byte) 1);
    }

    public void onRequestAdded(FriendRequest request)
    {
        insertItem(request.getDetails(), 0);
        repaint();
    }

    public void onRequestRemoved(FriendRequest request)
    {
        removeItem(request.getDetails(), true);
        repaint();
    }
}
