/*
 * Draws its label as a centered, underlined link. Select and action both call the listener with
 * this item as the sender. On traversal it registers itself as the screen's selection handler.
 */
import javax.microedition.lcdui.Graphics;

public class LinkItem extends Item implements SelectionHandler {

    private ItemActionListener listener;

    public LinkItem(String label, ItemActionListener listener) {
        this.label = label;
        actionLabel = label;
        this.listener = listener;

        setCaption(label);
    }

    public int getHeight() {
        return Theme.linkFont.getHeight() + 4;
    }

    public int getSelectedHeight() {
        return getHeight();
    }

    public int getWidth() {
        return -1;
    }

    public void paint(Graphics g, int w, int h, boolean highlighted) {
        g.setFont(Theme.linkFont);

        int half = w >> 1;
        // hw is half the text width, so the underline spans exactly the text; e.g. w 240 and a
        // 60-pixel label give a line from x 90 to 150.
        int hw = Theme.linkFont.stringWidth(label) >> 1;
        int y = 2;

        if (highlighted) {
            g.setColor(Theme.highlightColor);
        } else {
            g.setColor(Theme.textColor);
        }
        g.drawString(label, half, y, Graphics.TOP | Graphics.HCENTER);

        // draw a line under the link text
        g.drawLine(half - hw, h - y - 1, half + hw, h - y - 1);
    }

    public boolean isSelectable() {
        return true;
    }

    public void traverseIn() {
        super.traverseIn();
        screen.setListener(this);
    }

    public void onSelect(String button) {
        onAction();
    }

    public void onAction() {
        this.listener.onItemAction(this);
    }

}
