import javax.microedition.lcdui.Image;

/**
 * Comment item whose image is set from outside.
 */
public class ImageHolder extends CommentItem {

    private Image image;

    public ImageHolder(long commentId, Photo image, ItemActionListener listener) {
        super(commentId, image, listener);
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Returns the image from setImage, which is null until setImage is called.
     */
    protected Image getImage() {
        return image;
    }
}
