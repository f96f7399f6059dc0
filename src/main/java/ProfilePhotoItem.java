import javax.microedition.lcdui.Image;

/**
 * Profile photo item
 */
public class ProfilePhotoItem extends ListItem implements ImageListener {

    /**
     * Creates new Profile photo item and requests its image
     */
    public ProfilePhotoItem(String id, String authorId, String imageId, String authorName,
            String timestamp, String text, String photoId, String comments) {
        super(id, authorId, imageId, authorName, timestamp, text, photoId,
                2, comments);
        // The request is made in the constructor, with this item as listener.
        ImageLoader.load(this.photoId, 'P', 'T', false, this);
    }

    /**
     * Creates view
     */
    protected void createItems() {
        // onImageLoaded casts the details to ImageHolder, which relies on this method.
        setDetails(new ImageHolder(getUpdateId(), getUser(), this));
    }

    /**
     * On image info
     */
    public void onProgress(long imageId, char dtype, short width, short height) {
    }

    /**
     * Shows the loaded image
     */
    public void onImageLoaded(long imageId, Image img, char info) {
        // Callbacks for other images or for info other than 'P' are ignored.
        if (imageId == photoId && info == 'P') {
            ((ImageHolder) getDetails()).setImage(img);
            getDetails().repaint();
        }
    }
}
