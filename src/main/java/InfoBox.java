import javax.microedition.lcdui.Graphics;

/**
 * Item that displays a notice.
 */
public class InfoBox extends BaseItem {

    protected String[] lines;

    public InfoBox(String notice, ItemActionListener listener) {
        super(notice, listener);
        // Wrap the text
        lines = TextUtil.wrapText(notice, Theme.bodyFont,
                ProfileItem.avatarWidth + 2 + Main.thumbnailWidth + 2 + 2,
                MenuScreen2.screenWidth);
    }

    public void computeSize() {
        height = 2;
        height += lines.length * (2 + Theme.bodyFont.getHeight()) + 2;
        int minHeight = 2 + Main.thumbnailHeight + 2;
        if (minHeight > height) {
            height = minHeight;
        }
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        int[] pos = new int[2];

        // Draw empty frame
        pos[0] = ProfileItem.avatarWidth + 2;
        pos[1] = 2;
        // Dotted only for the empty frame. The stroke is reset so later drawing is solid.
        g.setStrokeStyle(Graphics.DOTTED);
        drawImageFrame(g, pos, active, null);
        g.setStrokeStyle(Graphics.SOLID);

        // Draw notice
        pos[0] += 4;
        pos[1] = 2;
        if (active) {
            drawLines(g, pos, width, height, Theme.bodyFont, lines, Theme.highlightColor, pos[0]);
        } else {
            drawLines(g, pos, width, height, Theme.bodyFont, lines, 0x00888888, pos[0]);
        }

        // Draw divider
        drawDivider(g, width, height, active);
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Focus is passed straight on, so it never rests here. BaseItem's listener registration and
     * resize on focus are skipped.
     */
    public void traverseIn() {
        // Move to the next item
        screen.moveNext();
    }
}
