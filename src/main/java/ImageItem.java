/*
 * Shows a single image centred horizontally and vertically in its row, outlined when active; the
 * row height follows the image height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends BaseItem {

    private Image image;

    public ImageItem(String notice, Image image, ItemActionListener listener) {
        super(notice, listener);
        this.label = notice;
        this.image = image;

        setLabel(notice);
    }

    public ImageItem(Image image) {
        super(null, null);

        this.image = image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    protected void computeSize() {
        // Without an image, height stays at -1, so getHeight keeps calling computeSize until an
        // image is present.
        if (image != null) {
            height = image.getHeight();
        }
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        if (image != null) {
            // Example: row width 240 and image width 100 give imageX 70.
            int imageX = (width >> 1) - (image.getWidth() >> 1);
            g.drawImage(image, imageX, height >> 1, Graphics.LEFT | Graphics.VCENTER);
            if (active) {
                g.setColor(0x00B2D6E8);
                g.drawRect(imageX, 0, image.getWidth() - 1, image.getHeight() - 1);
            }
        }
    }
}
