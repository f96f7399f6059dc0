/*
 * A comment row for a reply, showing a "sender > receiver" header, the quoted body, and the date
 * and avatar at the bottom right. layoutQuote builds the header and shortens names to their first
 * word when it is too wide; setBody wraps the quoted text and clears the cached size. The height
 * always allows for a header and two body lines, or the thumbnail if taller, while paint draws at
 * most one body line.
 */
import javax.microedition.lcdui.Graphics;

public class ReplyBubble extends CommentItem {

    public ReplyBubble(long msgId, Photo image, ItemActionListener listener) {
        super(msgId, image, listener);
    }
    
    public void layoutQuote(String sender, String receiver) {
        label = sender + " > " + receiver;
        // Shorten names that don't fit in the view
        int widthLimit = MenuScreen2.screenWidth - (2 + Main.thumbnailWidth + 2 + 2);
        // The sender is shortened first, and the receiver only if the header is still too wide;
        // e.g. "Anna Maria > Bob Lee" becomes "Anna > Bob Lee" if that fits.
        if (Theme.boldFont.stringWidth(label) > widthLimit) {
            String[] words = TextUtil.splitByString(sender, " ");
            sender = words[0];
            label = sender + " > " + receiver;
            if (Theme.boldFont.stringWidth(label) > widthLimit) {
                words = TextUtil.splitByString(receiver, " ");
                receiver = words[0];
                label = sender + " > " + receiver;
            }
        }
    }

    public void setBody(String text) {
        lines = TextUtil.wrapText('\"' + text + '\"', Theme.bodyFont, 2 + Main.thumbnailWidth + 2 + 2, MenuScreen2.screenWidth);
        invalidate();
    }

    public void computeSize() {
        height = 2;
        height += Theme.boldFont.getHeight() + 2;
        // Room for two body lines, whatever the number of wrapped lines.
        height += (Theme.bodyFont.getHeight() * 2) + 2;
        int minHeight = 2 + Main.thumbnailHeight + 2;
        if (minHeight > height) {
            height = minHeight;
        }
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        int[] pos = new int[2];

        // Draw backgound
        drawBackground(g, pos, width, height, active);

        // Draw picture
        pos[0] = 2;
        pos[1] = 2;
        drawImageFrame(g, pos, active, getImage());

        // Draw quote header
        pos[0] += 4;
        pos[1] = 2;
        drawLabelLine(g, pos, active, label, true);

        // Draw comment text
        if (lines != null && lines.length > 0) {
            if (lines.length == 1) {
                g.setFont(Theme.bodyFont);
                if (active) {
                    g.setColor(Theme.highlightColor);
                } else {
                    g.setColor(Theme.textColor);
                }
                g.drawString(lines[0], pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
            } else {
                int color = active ? Theme.highlightColor : Theme.textColor;
                // Limit 1 draws only the first line, with an ellipsis added.
                drawLinesLimited(g, pos, width, height, Theme.bodyFont, lines, color, pos[0], 1);
            }
        }

        // Draw date
        pos[0] = width - 2;
        pos[1] = height - 2;
        if (dateText != null) {
            drawLabel(g, pos, active, dateText, Graphics.BOTTOM | Graphics.RIGHT);
            // drawLabel moved x left past the date; raising y by the font height minus its
            // baseline puts the avatar's bottom on the date's baseline.
            pos[1] -= g.getFont().getHeight();
            pos[1] += g.getFont().getBaselinePosition();
        }

        // Draw avatar
        if (avatar != null) {
            g.drawImage(avatar, pos[0], pos[1], Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Draw divider
        drawDivider(g, width, height, active);
    }
}
