/*
 * Keeps a static list of pending friend requests, at most one for each sender id. create parses
 * the ids and returns any existing request for that sender. Otherwise it builds one whose
 * CommentItem shows the number with a plus avatar, stores it and notifies Main.friendsScreen.
 * removeRequest takes it out and notifies again, and acting on the item opens
 * Main.friendMenuScreen's request menu.
 */
import java.util.Vector;

public class FriendRequest extends UserHolder
{
    private static Vector requests = new Vector();

    private FriendRequest(long id, long seqno, String username, String number)
    {
        // Must run before setDetails, since the CommentItem is built from getUser().
        loadUser(id, seqno, username);
        setDetails(new CommentItem(0, getUser(), this));
        getDetails().setBody(number);
        getDetails().setAvatar(ImageBank.plusIcon);
        getDetails().actionLabel = "View";
    }

    public void onItemAction(Item sender)
    {
        Main.friendMenuScreen.showRequestMenu(this);
    }

    public static FriendRequest create(String sender, String seq, String username, String number)
    {

        // Long.parseLong throws NumberFormatException for non-numeric input; seq is parsed only
        // when no request for this sender exists yet.
        long id = Long.parseLong(sender);
        FriendRequest request = findRequest(id);
        if (request != null)
            return request;
        long seqno = Long.parseLong(seq);
        request = new FriendRequest(id, seqno, username, number);
        requests.addElement(request);
        Main.friendsScreen.onRequestAdded(request);
        return request;
    }

    public static FriendRequest findRequest(long sender)
    {
        for (int i = 0; i < requests.size(); i++)
        {
            FriendRequest request = (FriendRequest) requests.elementAt(i);
            if (request.getUser().getUserId() == sender)
                return request;
        }
        return null;
    }

    public static FriendRequest removeRequest(long sender)
    {
        for (int i = 0; i < requests.size(); i++)
        {
            FriendRequest request = (FriendRequest) requests.elementAt(i);
            if (request.getUser().getUserId() == sender)
            {
                requests.removeElementAt(i);
                Main.friendsScreen.onRequestRemoved(request);
                return request;
            }
        }
        return null;
    }
}
