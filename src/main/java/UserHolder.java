/**
 * Base for objects tied to one user. loadUser resolves an id to the session, to an existing
 * friend, or to a new Photo from Photo.create. Subclasses then attach a CommentItem through
 * setDetails.
 */
public abstract class UserHolder implements ItemActionListener
{
    private Photo user;
    private CommentItem details;

    protected void loadUser(long id, long seqno, String username)
    {
        if (id == Main.session.getUserId())
            user = Main.session;

        else
        {
            user = FriendUser.findFriend(id);
            if (getUser() == null)
                user = Photo.create(id, seqno, username);
        }
    }

    public Photo getUser()
    {
        return user;
    }

    protected void setDetails(CommentItem details)
    {
        this.details = details;
    }

    public CommentItem getDetails()
    {
        return details;
    }
}
