/*
 * A chat message bubble: text wrapped into lines inside a rounded box, placed on the left for side
 * 0 and on the right for side 1. Side 1 also shows a state icon from ImageBank before the text.
 * The constructor sizes the bubble from the text width capped at maxWidth and then wraps the text;
 * computeSize derives the height from the line count, and paint draws the box, icon and lines. The
 * bubble never takes focus, and both selection and action send "Write" to the owning screen.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBubble extends BaseItem {

    protected byte side;
    protected long messageId;
    protected long timestamp;
    protected final static int cornerRadius = Theme.bodyFont.getHeight() >> 1;
    protected final static int halfHeight = Theme.bodyFont.getHeight() >> 1;
    /**
     * Example: a body font 16 high gives halfHeight 8, margin 6 and cornerRadius 8.
     */
    protected final static int margin = halfHeight * 3 / 4;
    protected final int maxWidth = MenuScreen2.screenWidth * 92 / 100 - margin;
    protected int bubbleWidth = 0;
    protected String[] lines;
    protected byte iconIndex;

    public MessageBubble(String text, long messageId, long chatId, byte side, byte iconIndex) {
        super(text, null);

        // Store properties
        this.messageId = messageId;
        // The timestamp field takes the value passed as chatId.
        this.timestamp = chatId;
        this.side = side;
        this.iconIndex = iconIndex;

        // The bubble is as big as the text, limited to maxWidth
        bubbleWidth = 6 + Theme.bodyFont.stringWidth(text) + 5 + 1;
        if (side == 1) {
            // Add space for icon and margin between the icon and text
            bubbleWidth += ImageBank.messageStateImages[0].getWidth() + 5;
        }

        bubbleWidth = Math.min(maxWidth, bubbleWidth);

        // Wrap the text
        if (text != null) {
            if (side == 0) {
                lines = TextUtil.wrapText(text, Theme.bodyFont, 5, bubbleWidth - 5);
            } else if (side == 1) {
                // Reserves the icon width plus 5 on the left, matching where paint starts the
                // first line of side-1 text.
                lines = TextUtil.wrapText(text, Theme.bodyFont, 5 + ImageBank.messageStateImages[0].getWidth() + 5, bubbleWidth - 5);
            }
        }

        // Configure
        actionLabel = "Write";
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long chatId) {
        this.timestamp = chatId;
    }

    public long getMessageId() {
        return messageId;
    }

    public byte getSide() {
        return side;
    }

    public byte getIconIndex() {
        return iconIndex;
    }

    public String getText() {
        // Joins the wrapped lines, each followed by one space; ["Hi","there"] gives "Hi there ".
        StringBuffer buffer = new StringBuffer(5);
        for (int i = 0; i < lines.length; i++) {
            buffer.append(lines[i]);
            buffer.append(" ");
        }
        return buffer.toString();
    }

    public void computeSize() {
        height = 2;
        // Lines plus the 2-pixel gaps between them; e.g. 3 lines of a 16-pixel font give 2 + 48 +
        // 4 + 2 = 56.
        height += lines.length * Theme.bodyFont.getHeight() + (lines.length - 1) * 2;
        height += 2;
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        int area = MenuScreen2.contentWidth;
        int[] pos = new int[2];

        pos[1] = 0;
        if (side == 0) {
            pos[0] = margin;
            g.setColor(0x00FAFAFA);
            g.fillRoundRect(pos[0], pos[1], bubbleWidth - 1, height - 1, cornerRadius, cornerRadius);
            g.setColor(0x00A6A6A4);
            g.drawRoundRect(pos[0], pos[1], bubbleWidth - 1, height - 1, cornerRadius, cornerRadius);
        } else if (side == 1) {
            // Right-aligns the bubble inside the content width, keeping the same margin as the
            // left side.
            pos[0] = area - margin - bubbleWidth;
            g.setColor(0x00EFF1F7);
            g.fillRoundRect(pos[0], pos[1], bubbleWidth - 1, height - 1, cornerRadius, cornerRadius);
            g.setColor(0x007993AD);
            g.drawRoundRect(pos[0], pos[1], bubbleWidth - 1, height - 1, cornerRadius, cornerRadius);
        }
        pos[0] += 5;
        pos[1] = 2;

        if (side == 1) {
            g.drawImage(ImageBank.messageStateImages[iconIndex],
                    pos[0], pos[1] + (Theme.bodyFont.getHeight() >> 1),
                    Graphics.LEFT | Graphics.VCENTER);
            // Advances by icon 0's width, the same width the constructor reserved, whatever icon
            // is shown.
            pos[0] += ImageBank.messageStateImages[0].getWidth() + 5;
        }

        // Draw message text
        if (lines != null && lines.length > 0) {
            g.setFont(Theme.bodyFont);
            g.setColor(Theme.textColor);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
                // Each later line restarts 5 pixels inside the bubble edge, without the icon
                // offset used for the first line.
                if (side == 0) {
                    pos[0] = margin;
                } else if (side == 1) {
                    pos[0] = area - margin - bubbleWidth;
                }
                pos[0] += 5;
                pos[1] += Theme.bodyFont.getHeight() + 2;
            }
        }
    }

    public void setIconIndex(byte iconIndex) {
        this.iconIndex = iconIndex;
        repaint();
    }

    /**
     * Never takes focus. Selection still forwards "Write" to the screen, which must be a
     * SelectionHandler.
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * The label passed in is ignored; the screen always receives "Write".
     */
    public void onSelect(String label) {
        ((SelectionHandler) screen).onSelect("Write");
    }

    public void onAction() {
        onSelect("Write");
    }
}
