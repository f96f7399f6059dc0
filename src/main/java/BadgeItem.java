/*
 * Draws a centred, rounded button holding one line of text. setText sets the bubble width to
 * whichever is wider: 85% of the menu screen width, or the bold text plus 2 pixels on each side.
 * computeSize fixes the row height, and paint fills the bubble, draws the label, then draws the
 * border over both. The active state changes the fill colour, the font and the border colour.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Item that acts as a button, displaying a centered text.
 */
public class BadgeItem extends BaseItem {

    private static final int minWidth = 85 * MenuScreen2.screenWidth / 100;
    private static final int cornerRadius = Theme.boldFont.getHeight() >> 1;
    /**
     * Static, so one value is shared by every badge; it stays 0 until some badge's computeSize
     * runs, and paint draws the bubble with whatever value it holds.
     */
    private static int textHeight = 0;
    private int bubbleWidth = 0;

    public BadgeItem(String text, ItemActionListener listener) {
        super(text, listener);

        setText(text);
    }

    public void setText(String text) {
        label = text;

        bubbleWidth = minWidth;
        // Example: text 60 pixels wide gives 64, which is below minWidth on a 240-pixel screen
        // (204), so the bubble stays 204 wide.
        int testWidth = 2 + Theme.boldFont.stringWidth(text) + 2;
        if (testWidth > bubbleWidth) {
            bubbleWidth = testWidth;
        }
    }

    protected void computeSize() {
        textHeight = 2 + Theme.boldFont.getHeight() + 2;
        height = 4;
        height += textHeight;
        // Total height is a 4-pixel top offset, the bubble, then 4 below; with a bold font 16
        // high, textHeight is 20 and height is 28.
        height += 2 + 2;
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        int[] pos = new int[2];

        // Draw button background
        if (active) {
            g.setColor(0x00B2D6E8);
        } else {
            g.setColor(0x00E2E6E9);
        }
        int textY = 4;
        g.fillRoundRect(GameScreen.centerX - (bubbleWidth >> 1), textY, bubbleWidth, textHeight, cornerRadius, cornerRadius);
        pos[0] = 4;
        pos[1] = 2;
        if (label != null) {
            if (active) {
                g.setFont(Theme.boldFont);
                g.setColor(0x00000000);
            } else {
                g.setFont(Theme.bodyFont);
                g.setColor(0x00000000);
            }
            // Centres whichever font was just chosen inside the bubble; with textHeight 20 and a
            // font 16 high, subY is 2.
            int subY = (textHeight >> 1) - (g.getFont().getHeight() >> 1);
            g.drawString(label, GameScreen.centerX, textY + subY, Graphics.TOP | Graphics.HCENTER);
        }

        // Draw border
        if (active) {
            g.setColor(0x00819BA8);
        } else {
            g.setColor(0x00CCCCCC);
        }
        g.drawRoundRect(GameScreen.centerX - (bubbleWidth >> 1), textY, bubbleWidth, textHeight, cornerRadius, cornerRadius);
    }
}
