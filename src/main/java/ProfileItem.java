/*
 * Draws one list row for a friend: a thumbnail image frame, the name label, the wrapped status
 * text and a relative time stamp. The row wraps the status once, in its constructor. computeSize
 * derives a collapsed height and a taller contentHeight from that line count. When unfocused,
 * paint shows at most two status lines and cuts the second with "..." if more follow. When
 * focused, it draws every line. Firing the row forwards it to the owner's onItemAction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProfileItem
        extends BaseItem {

    /**
     * Read once when the class is initialised, from whatever Main.thumbnailWidth holds then.
     */
    static final int avatarWidth = Main.thumbnailWidth >> 1;

    /**
     * lines[0] is drawn wherever drawLabelLine leaves the pen. Every later line starts at the text
     * column used for wrapping.
     */
    protected String[] lines;
    protected String statusText;
    protected Friend owner;

    public ProfileItem(String name, long date, String status, Friend item) {
        super(name, item);
        // The wrap indent equals the x where continuation lines are drawn (2 + avatarWidth +
        // Main.thumbnailWidth + 2 + 2), so wrapped text fits the text column.
        lines = TextUtil.wrapTextWithPrefix(status,
                                            Theme.textFont,
                                            label,
                                            Theme.labelFont,
                                            avatarWidth + 2 + Main.thumbnailWidth +
                                            2 + 2,
                                            MenuScreen2.screenWidth);

        // The time is formatted once here, so it does not change while the row is alive. paint
        // anchors it at the bottom right.
        statusText = TextUtil.formatRelativeTime(date);
        this.owner = item;
        actionLabel = "View Profile";
    }

    /**
     * Collapsed height is the label line plus two text rows. With label 14 and text 12: 2+14+2*16
     * = 48. Four lines add 2*14, giving contentHeight 76. Neither height may be less than the
     * image height 2 + Main.thumbnailHeight + 2.
     */
    public void computeSize() {
        height = 2 + Theme.labelFont.getHeight() +
                         2 * (2 + Theme.textFont.getHeight() +
                              2);

        if (lines.length > 2) {
            contentHeight = height + (Theme.textFont.getHeight() + 2) *
                                    (lines.length - 2);
        }
        else {
            contentHeight = height;
        }

        int imageHeight = 2 + Main.thumbnailHeight + 2;
        if (imageHeight > height) {
            height = imageHeight;
        }
        if (imageHeight > contentHeight) {
            contentHeight = imageHeight;
        }
    }

    protected Image getImage() {
        return owner.getImage();
    }

    public void paint(Graphics g, int width, int height, boolean focus) {
        int advance[] = new int[2];
        drawBackground(g, advance, width, height, focus);

        // The frame is inset by half a thumbnail width (avatarWidth) plus 2 pixels from the left
        // edge.
        advance[0] = 2 + avatarWidth;
        advance[1] = 2;
        drawImageFrame(g, advance, focus, getImage());

        advance[0] += 4;
        advance[1] = 2;
        drawLabelLine(g, advance, focus, label, false);

        if (lines != null && lines.length > 0) {
            g.setFont(Theme.textFont);

            //unfocus
            if (!focus) {
                g.setColor(Theme.textColor);
                g.drawString(lines[0], advance[0], advance[1],
                             0);

                // Continuation rows start at the text column. For example, with a thumbnail width
                // of 40, avatarWidth is 20 and the column is 2+20+40+2+2 = 66.
                advance[0] = 2 + avatarWidth + Main.thumbnailWidth + 2 + 2;
                advance[1] += Theme.textFont.getHeight() + 2;
                if (lines.length == 2) {
                    g.drawString(lines[1], advance[0], advance[1],
                                 Graphics.LEFT | Graphics.TOP);
                }
                else if (lines.length > 2) {
                    // The clip stops the second line endWidth pixels short of the right edge,
                    // which leaves room for the ellipsis.
                    int endWidth = Theme.textFont.stringWidth("...");
                    g.setClip(advance[0], advance[1], width - advance[0] - endWidth,
                              height);
                    g.drawString(lines[1], advance[0], advance[1],
                                 Graphics.LEFT | Graphics.TOP);
                    // Subtracting the translation resets the clip to the whole screen, so the
                    // ellipsis and the later label and divider are not cut off.
                    g.setClip( -g.getTranslateX(), -g.getTranslateY(),
                              GameScreen.screenWidth, GameScreen.screenHeight);
                    int strWidth = g.getFont().stringWidth(lines[1]);
                    // The ellipsis follows the text or sits at the clip edge, whichever is further
                    // left. For example: x 66, text width 200, width 176, endWidth 9 gives
                    // min(266, 167) = 167.
                    g.drawString("...", Math.min(advance[0] + strWidth, width - endWidth),
                                 advance[1], Graphics.LEFT | Graphics.TOP);
                }

                advance[1] += Theme.textFont.getHeight() + 2;
            }
            else {
                g.setColor(Theme.focusedTextColor);

                // Focused rows draw all wrapped lines, which is what the extra contentHeight from
                // computeSize makes room for.
                for (int n = 0; n < lines.length; n++) {
                    g.drawString(lines[n], advance[0], advance[1],
                                 Graphics.LEFT | Graphics.TOP);
                    advance[0] = 2 + avatarWidth + Main.thumbnailWidth + 2 + 2;
                    advance[1] += Theme.textFont.getHeight() + 2;
                }
            }
        }

        // statusText is right- and bottom-anchored with a 2 pixel inset from the row corner.
        advance[0] = width - 2;
        advance[1] = height - 2;
        drawLabel(g, advance, focus, statusText, Graphics.BOTTOM | Graphics.RIGHT);
        drawDivider(g, width, height, focus);
    }

    public void onFire() {
        owner.onItemAction(this);
    }
}
