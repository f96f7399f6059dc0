/*
 * A row with a check box, an optional icon, a label and a grey value text. The item registers
 * itself as its own listener, so firing it toggles checked and repaints. computeSize gives the row
 * two text rows of height and centres the check box vertically within it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ToggleItem
        extends BaseItem
        implements ItemActionListener {

    protected boolean checked;
    protected String value;
    protected Image icon;

    protected int checkY = -1;
    protected int checkSize = -1;

    public ToggleItem(String text, Image icon, String value) {
        super(text, null);
        listener = this;
        super.label = text;
        this.icon = icon;
        this.value = value;
        checked = false;
        actionLabel = "Select";
    }

    protected void computeSize() {
        height = 2 + Theme.textFont.getHeight() +
                         2;
        height += 2 + Theme.textFont.getHeight();
        contentHeight = height;

        computeCheckBox();
    }

    protected void computeCheckBox() {
        checkSize = ImageBank.asterix.getHeight();
        // Vertical centring example: row height 30 and check size 10 give checkY = 15 - 5 = 10.
        checkY = (height >> 1) - (checkSize >> 1);
    }

    public void paint(Graphics g, int width, int height, boolean focus) {
        int advance[] = new int[2];
        drawBackground(g, advance, width, height, focus);

        advance[0] = 6;
        advance[1] = 2;

        if (checked) {
            g.setColor(0x0000ff00);
            g.fillRect(advance[0], checkY, checkSize, checkSize);
        }

        g.setColor(Theme.borderColor);
        // Drawing the rectangle at size-1 makes the outline cover exactly the checkSize square
        // that was filled above.
        g.drawRect(advance[0], checkY, checkSize - 1, checkSize - 1);

        advance[0] += checkSize + 2;
        if (icon != null) {
            // Anchor 6 is Graphics.LEFT|VCENTER, so the icon is centred on the row's vertical
            // middle.
            g.drawImage(icon, advance[0], (this.height >> 1), 6);
            advance[0] += icon.getWidth() + 2;
        }

        drawLabelLine(g, advance, focus, super.label, true);

        if (focus) {
            g.setColor(Theme.focusedTextColor);
        }
        else {
            g.setColor(0x00888888);
        }
        drawText(g, advance, width, height, Theme.textFont, value);
        drawDivider(g, width, height, true);
    }

    public final boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean value) {
        this.checked = value;
    }

    public final String getValue() {
        return value;
    }

    public void onItemAction(Item item) {
        setChecked( ! (isChecked()));
        repaint();
    }
}
