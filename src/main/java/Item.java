import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a MenuScreen2. The screen lays rows out by getHeight, paints the current row at
 * getSelectedHeight and calls traverseIn / traverseOut when the focus moves.
 *
 * entries is the row's command list. It stays null until the first command is added; while it is
 * null the screen shows its own commands. With one entry the left soft key fires it at once, with
 * more the screen offers them in its popup. Entry 0 is the header that setLabel or setCaption
 * sets; addCommand appends after it.
 */
public abstract class Item {

    // the row's name, shown as the popup title
    String label;
    // popup title when there is no label
    String caption;
    // left soft key label while the row is current
    String actionLabel;
    // input value or header text, depending on the row
    String text;
    // command list, null until the first add
    Vector entries;
    // the screen showing this row, set by setScreen
    MenuScreen2 screen;

    public void setScreen(MenuScreen2 screen) {
        this.screen = screen;
    }

    /**
     * The row gets the focus. It is painted as focused from now on.
     */
    public void traverseIn() {
        repaint();
    }

    /**
     * The row loses the focus. It is painted as unfocused from now on.
     */
    public void traverseOut() {
        repaint();
    }

    public abstract int getHeight();

    /**
     * Height while the row is current. Rows that grow when focused override this.
     */
    public int getSelectedHeight() {
        return getHeight();
    }

    /**
     * -1 means the screen's default item width.
     */
    public abstract int getWidth();

    public abstract boolean isSelectable();

    /**
     * Paints at the row origin. w and h are the row's width and height, focused is true for the
     * current row.
     */
    public abstract void paint(Graphics g, int w, int h, boolean focused);

    /**
     * Only a shown screen repaints, see MenuScreen2.repaint.
     */
    public void repaint() {
        if (screen != null) {
            screen.repaint();
        }
    }

    /**
     * Called by RefreshTask once the row has stayed current for a while. A plain row has no
     * delayed action; SelectableListItem expands here.
     */
    public void activate() {
    }

    /**
     * Sets the label and makes it entry 0, replacing an earlier header. A null label is stored too,
     * so the row still has one command to fire.
     */
    public void setLabel(String label) {
        this.label = label;
        setHeader(label);
    }

    /**
     * Sets the caption and makes it entry 0, replacing an earlier header.
     */
    public void setCaption(String caption) {
        this.caption = caption;
        setHeader(caption);
    }

    /**
     * Appends a command. Duplicates are kept and the same String instance is stored, since
     * callers compare the selected command with ==.
     */
    public void addCommand(String command) {
        if (entries == null) {
            entries = new Vector(1);
        }
        entries.addElement(command);
    }

    /**
     * Does not go through addCommand, since this runs inside constructors, before the fields of
     * subclasses that override addCommand are set.
     */
    private void setHeader(String header) {
        if (entries == null) {
            entries = new Vector(1);
        }
        if (entries.size() == 0) {
            entries.addElement(header);
        } else {
            entries.setElementAt(header, 0);
        }
    }
}
