/*
 * Keeps the static list of friends sorted by title; each friend is a Photo with a ProfileItem2
 * view whose action opens Main.friendProfileScreen. create makes an id a friend. It drops the id
 * from the pending list, from Photo's records and from friend requests. Then it either resets an
 * existing friend's status or builds, sorts in and announces a new one to Main.friendsScreen. A
 * separate static list holds pending ids, with no duplicates.
 */
import java.util.Vector;

public class FriendUser extends Photo implements ItemActionListener
{
    private ProfileItem2 userView;
    /**
     * Kept in ascending title order by insertSorted; getAt and size read it by position.
     */
    private static Vector friendUsers = new Vector();

    private FriendUser(long id, long seqno, String username)
    {
        super(id, seqno, username);
        // Marker value. While status holds it, every getStatus call requests the presence.
        setStatus((short) -32768);
        userView = new ProfileItem2(this, this);
    }

    public short getStatus()
    {
        if(status==-32768)
            requestPresence();
        return status;
    }

    public void setSubtitle(String username)
    {
        userView.setSubtitle(username);
    }

    public Item getView()
    {
        return userView;
    }

    public void onItemAction(Item sender)
    {
        Main.friendProfileScreen.showFriend(this);
    }


    /**
     * Holds Long wrappers because Vector stores objects; addPending skips ids already present, so
     * each id appears once.
     */
    private static Vector pendingIds = new Vector();

    public static void addPending(long id)
    {
        if(isPending(id))
            return;
        pendingIds.addElement(new Long(id));
    }

    private static boolean isPending(long id)
    {
        for(int i = 0; i < pendingIds.size(); i++)
        {
            long cantidate = ((Long) pendingIds.elementAt(i)).longValue();
            if(cantidate == id)
                return true;
        }
        return false;
    }

    private static void removePending(long id)
    {
        for(int i = 0; i < pendingIds.size(); i++)
        {
            long cantidate = ((Long) pendingIds.elementAt(i)).longValue();
            if(cantidate == id)
            {
                pendingIds.removeElementAt(i);
                return;
            }
        }
    }

    public static FriendUser create(long id, long seqno, String username, String phoneNumber)
    {
        removePending(id);
        FriendUser user = null;
        Photo.removeById(id);
        FriendRequest.removeRequest(id);

        user = findFriend(id);
        if (user != null)
        {
            // An existing friend keeps its view and list position; only its status is reset, so
            // the next getStatus asks for presence again.
            user.setStatus((short) -32768);
            return user;
        }
        // The subtitle is set to the phone number before the user is inserted and shown.
        user = new FriendUser(id, seqno, username);
        user.setSubtitle(phoneNumber);
        insertSorted(user);
        Main.friendsScreen.onFriendAdded(user);
        return user;
    }

    /**
     * Inserts before the first friend with a greater title, so a title equal to an existing one
     * goes after it. E.g. with Ann and Cid, Bob lands at index 1 and Dan is appended. compareTo
     * orders by character code, so "Zed" sorts before "amy".
     */
    private static void insertSorted(FriendUser newUser)
    {
        for (int i = 0; i < friendUsers.size(); i++)
        {
            Photo user = (FriendUser) friendUsers.elementAt(i);
            if (newUser.getTitle().compareTo(user.getTitle()) < 0)
            {
                friendUsers.insertElementAt(newUser, i);
                return;
            }
        }
        friendUsers.addElement(newUser);
    }

    public static FriendUser removeFriend(long id)
    {
        for (int i = 0; i < friendUsers.size(); i++)
        {
            FriendUser user = (FriendUser) friendUsers.elementAt(i);
            if (user.getUserId() == id)
            {
                friendUsers.removeElementAt(i);
                Main.friendsScreen.onFriendRemoved(user);
                return user;
            }
        }
        return null;
    }

    public static FriendUser findFriend(long id)
    {
        for (int i = 0; i < friendUsers.size(); i++)
        {
            FriendUser user = (FriendUser) friendUsers.elementAt(i);
            if (user.getUserId() == id)
                return user;
        }
        return null;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public static FriendUser getAt(int index)
    {
        return (FriendUser) friendUsers.elementAt(index);
    }

    public static boolean exists(long id)
    {
        return findFriend(id) != null;
    }

    public static int size()
    {
        return friendUsers.size();
    }
}
