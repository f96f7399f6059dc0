/*
 * A checkable list row: a checkbox, the owner's thumbnail with a small logo drawn bottom-right at
 * the frame's end point, the owner's title and a fixed notice line below it. computeSize sets the
 * row height that paint lays out into, and the owner's image is requested at construction so the
 * frame can show it once loaded.
 */
import javax.microedition.lcdui.Graphics;

public class AlreadyFriendItem extends ToggleItem {
    private Photo owner;

    public AlreadyFriendItem(Photo owner, String subtitle) {
        super(null, null, subtitle);
        this.owner = owner;
        owner.requestImage();
    }

    protected void computeSize() {
        this.height = 2 + Theme.titleFont.getHeight();
        this.height += 2;
        this.height += 2 + Theme.smallFont.getHeight();
        // The row never gets shorter than the thumbnail plus 2 pixels above and below; e.g. title
        // 16 and small font 12 give 18 + 2 + 14 = 34, and a 40 pixel thumbnail raises it to 44.
        int squareSize = (2 + Main.thumbnailHeight) + 2;
        if (squareSize > this.height) {
            this.height = squareSize;
        }
        this.contentHeight = this.height;
        computeCheckBox();
    }

    public void paint(Graphics g, int width, int height, boolean selected) {
        int checkSize;
        int y;
        int[] pos = new int[2];
        drawBackground(g, pos, width, height, selected);
        pos[0] = 6;
        pos[1] = 2;
        if (checked) {
            g.setColor(65280);
            y = this.checkY;
            checkSize = this.checkSize;
            g.fillRect(pos[0], y, checkSize, checkSize);
        }
        g.setColor(Theme.borderColor);
        y = this.checkY;
        checkSize = this.checkSize;
        g.drawRect(pos[0], y, checkSize - 1, checkSize - 1);
        pos[0] = pos[0] + (this.checkSize + 2);
        pos[1] = 2;
        drawImageFrame(g, pos, selected, this.owner.getImage());
        g.drawImage(ImageBank.miniLogo, pos[0], pos[1], 40);
        pos[0] = pos[0] + 4;
        pos[1] = 2;
        drawLabelLine(g, pos, selected, this.owner.getTitle(), true);
        if (selected) {
            g.setColor(Theme.highlightColor);
        } else {
            g.setColor(Theme.mutedColor);
        }
        drawText(g, pos, width, height, Theme.smallFont, "is already on Meetspace");
        drawDivider(g, width, height, true);
    }
}
