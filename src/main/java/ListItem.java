/**
 * A list entry for a photo post that adds a photo id and an item type to Record2's fields. Types 0
 * and 1 get the portrait avatar, other types leave the avatar untouched here, and every item's
 * action is labelled View.
 */
public class ListItem extends Record2 {
    protected long photoId;
    private int itemType;
    
    public ListItem(String id, String authorId, String imageId, String authorName, String timestamp, String text, String photoId, int itemType, String comments) {
        super(id, authorId, imageId, authorName, timestamp, text, comments);
        // Throws NumberFormatException out of the constructor if the id text is not a decimal
        // long.
        this.photoId = Long.parseLong(photoId);
        this.itemType = itemType;
        switch(itemType) {
            case 0:
                getDetails().setAvatar(ImageBank.portrait);
                break;
            case 1:
                getDetails().setAvatar(ImageBank.portrait);
                break;
        }
        getDetails().actionLabel = "View";
    }
    
 
    public long getPhotoId() {
        return photoId;
    }

    /**
     * Inside the comments store the post opens its author's profile; anywhere else the photo opens
     * in the media store.
     */
    public void onItemAction(Item item) {
        if(item.screen == Main.commentsForm) {
            Main.friendProfileScreen.showFriend(this.getUser());
        } else {
            Main.photoUpdateScreen.setThread(this);
        }
      
    }
}
