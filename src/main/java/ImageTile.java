/*
 * A list tile for an image identified by id: the big picture on the left, with a bold title and
 * wrapped subtitle to its right. When no image is passed in, the constructor requests a 'B'-type
 * image from ImageLoader with this tile as listener. onProgress then updates the percentage drawn
 * where the picture goes, and onImageLoaded stores the picture and repaints. The row height is the
 * taller of the text block and the picture, plus padding.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTile extends BaseItem implements ImageListener {

    long imageId;
    private String[] lines;
    private byte progress;
    private Image image;

    public ImageTile(long imageId, String title, String subtitle,
            boolean unviewed, ItemActionListener listener) {
        this(imageId, null, title, subtitle, unviewed, listener);
    }

    public ImageTile(long imageId, Image image,
            String title, String subtitle,
            boolean unviewed, ItemActionListener listener) {
        super(title, listener);
        this.imageId = imageId;

        // Request the picture unless one was given
        int width = Main.bigImageWidth;
        if (image == null) {
            ImageLoader.load(imageId, 'B', false,
                    Main.bigImageWidth, Main.bigImageHeight, false, this);
        } else {
            this.image = image;
            width = image.getWidth();
        }

        // Wrap the text
        this.lines = TextUtil.wrapText(subtitle, Theme.bodyFont,
                2 + width + 2 + 2,
                MenuScreen2.screenWidth);

        // Start displaying loading progress
        progress = 0;

        // Configure
        actionLabel = "";
        // Clears cached sizes so the height is computed from the wrapped lines.
        invalidate();
    }

    protected void computeSize() {
        height = 2 + Theme.boldFont.getHeight();
        // Example: bold height 16 and 3 lines give 18 + 54 + 2 = 74; an 80-pixel image raises this
        // to 84, and the extra pixel below makes 85.
        height += (2 + Theme.boldFont.getHeight()) * lines.length + 2;
        int minHeight = 4;
        if (image == null) {
            minHeight += Main.bigImageHeight;
        } else {
            minHeight += image.getHeight();
        }
        if (minHeight > height) {
            height = minHeight;
        }
        height++;
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        int[] pos = new int[2];

        // Draw backgound
        drawBackground(g, pos, width, height, active);

        // Draw picture
        pos[0] = 2;
        pos[1] = 2;
        g.setColor(Theme.borderColor);
        // Draw frame
        drawImageFrameSized(g, pos, active, image, Main.bigImageWidth, Main.bigImageHeight);

        if (image == null) {
            g.setFont(Theme.largeFont);
            // The frame helper left the cursor at the frame's bottom-right, so stepping back half
            // the frame, and up half a font height, centres the percentage in the frame.
            pos[0] -= Main.bigImageWidth >> 1;
            pos[1] -= Main.bigImageHeight >> 1;
            pos[1] -= g.getFont().getHeight() >> 1;
            g.drawString(progress + "%", pos[0], pos[1], Graphics.TOP | Graphics.HCENTER);
            // Returns x to the frame's right edge, so the title starts 4 pixels past it.
            pos[0] += Main.bigImageWidth >> 1;
        }

        // Draw title
        pos[0] += 4;
        pos[1] = 2;
        drawLabelLine(g, pos, active, label, true);

        // Draw subtitle
        if (active) {
            drawLines(g, pos, width, height, Theme.bodyFont, lines, Theme.highlightColor, pos[0]);
        } else {
            drawLines(g, pos, width, height, Theme.bodyFont, lines, Theme.textColor, pos[0]);
        }

        // Draw divider
        drawDivider(g, width, height, active);
    }

    public long getImageId() {
        return imageId;
    }

    public Image getImage() {
        return image;
    }

    public void onProgress(long userId, char type, short size, short total) {
        // Only 'B' progress counts; the id is not compared here.
        if (type != 'B') {
            return;
        }
        // Compute percentage
        progress = (byte) (((short) (size + 1) * 100) / total);
        repaint();
    }

    public void onImageLoaded(long userId, Image image, char type) {
        if (this.imageId == userId && type == 'B') {
            this.image = image;
            repaint();
        }
    }
}
