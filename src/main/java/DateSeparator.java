import javax.microedition.lcdui.Graphics;

public class DateSeparator extends BaseItem {

    private int color = 0;
    private int labelWidth;
    /**
     * Static, and set once from the height passed to the first paint, then shared by every
     * separator; every separator's computeSize gives the same height.
     */
    private static int labelY = -1;
    private static int lineY = -1;
    /**
     * Evaluated as (92 * width / 100) >> 1; a 240-pixel screen gives 220, then 110.
     */
    private static final int halfWidth = 92 * GameScreen.screenWidth / 100 >> 1;

    public DateSeparator(long time, int color) {
        super("", null);

        this.color = color;
        label = TextUtil.formatTimestamp(time);
        // The box is the text width plus 4 pixels of padding on each side.
        labelWidth = 4 + Theme.bodyFont.stringWidth(label) + 2 + 2;
    }

    protected void computeSize() {
        height = 2 + Theme.bodyFont.getHeight() + 2;
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        if (lineY == -1) {
            lineY = (height >> 1);
        }
        if (labelY == -1) {
            labelY = lineY - (Theme.bodyFont.getHeight() >> 1);
        }

        // Horizontal line
        g.setColor(0x008F9396);
        g.drawLine(GameScreen.centerX - halfWidth, lineY, GameScreen.centerX + halfWidth, lineY);

        // Background
        g.setColor(color);
        // Filled after the line, so it covers the line's middle behind the date text.
        g.fillRect(GameScreen.centerX - (labelWidth >> 1), 0, labelWidth, height);

        // Date and time
        if (label != null) {
            g.setColor(0x008F9396);
            g.setFont(Theme.bodyFont);
            g.drawString(label, GameScreen.centerX, labelY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public boolean isSelectable() {
        return false;
    }
}
