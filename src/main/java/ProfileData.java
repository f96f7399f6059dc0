/**
 * A "friend accepted" notification (FA); opening it shows the new friend's profile. The static
 * showOwnProfile() shows the current profile, which is the session user's.
 */
public class ProfileData extends Notification {

    public ProfileData(String notificationId, String userId, String photoId, String name,
            String timestamp, String text) {
        super(notificationId, userId, photoId, name, timestamp, text);
    }

    public void onItemAction(Item item) {
        Main.friendProfileScreen.showFriend(getUser());
    }

    public static void showOwnProfile() {
        Main.friendProfileScreen.showFriend(Main.session);
    }
}
