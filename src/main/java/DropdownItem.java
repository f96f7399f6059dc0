import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a label above a button holding the chosen text. state picks the colour and status icon
 * drawn beside it.
 */
public class DropdownItem extends Item implements SelectionHandler, UserAccount {

    protected static final Font labelFont = Theme.textFont;
    private String selectedText; // the selected text, or the prompt
    private ChoiceListener listener; // the listener to fire events to
    private int fieldHeight; // extra height of the text field
    private int textWidth; // width of the text button
    private byte state;

    public DropdownItem(String label) {
        this(label, null);
    }

    public DropdownItem(String label, ChoiceListener listener) {
        this.label = label;
        actionLabel = "Change";
        fieldHeight = -1;
        setText("Please Select...");
        this.listener = listener;
        // Starts at -3, which paint draws with no icon. Only state 1 counts as active.
        state = -3;
    }

    public int getHeight() {
        // -1 marks the field height as unset, and the first call sets it to 8.
        if (fieldHeight == -1) {
            fieldHeight = 8;
        }
        // Label row, field and bottom row with 2px padding. With a 12px font: 2+12+2+2+8+12+2 =
        // 40.
        return 2 + Theme.textFont.getHeight() + 2 + 2 + fieldHeight
                + Theme.textFont.getHeight() + 2;
    }

    public int getSelectedHeight() {
        return getHeight();
    }

    public int getWidth() {
        return -1;
    }

    /**
     * Returns -1 when the text matches no choice, as with the prompt. With duplicate choices the
     * first match wins.
     */
    public int getSelectedIndex() {
        if (selectedText == null) {
            return -1;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (selectedText
                    .equals(entries.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public String getText() {
        return selectedText;
    }

    public void setText(String text) {
        // null restores the prompt, so selectedText is never null after construction.
        if (text == null) {
            selectedText = "Please Select...";
        } else {
            selectedText = text;
        }
        // 18px of padding plus the text, so a 60px string gives a 78px button.
        textWidth = 18 + labelFont.stringWidth(selectedText);
    }

    public void paint(Graphics g, int w, int h, boolean highlighted) {
        // coordinates of the drawing cursor
        int[] cursorX = new int[2];
        // start at top-left corner of drawable area (x, y)
        cursorX[0] = 2;
        cursorX[1] = 2;
        // draw the input label
        g.setFont(Theme.headerFont);
        g.setColor(Theme.textColor);
        g.drawString(label, cursorX[0], cursorX[1],
                Graphics.TOP | Graphics.LEFT);
        // move the cursor down to render the input field
        cursorX[1] += labelFont.getHeight() + 2;
        // draw an icon based on the field's status (if present).
        Image icon = null;
        int inputColor = 0;

        // check if a status icon needs to be displayed
        switch (state) {
            case -3:
                inputColor = 16777215;
                icon = null;
                break;
            case -2:
                inputColor = 16777215;
                icon = ImageBank.ellipseIcon;
                break;
            case -1:
                inputColor = 16777215;
                icon = ImageBank.ellipseIcon;
                break;
            case 0:
                inputColor = 16763840;
                icon = ImageBank.crossIcon;
                break;
            case 1:
                inputColor = 13500352;
                icon = ImageBank.tickIcon;
                break;
        }
        if (icon != null) {
            // Vertically centred on the field, whose height is fieldHeight plus one text line.
            int iconY = cursorX[1] + ((fieldHeight
                    + labelFont.getHeight()) >> 1);
            // Placed 2px to the right of the button.
            g.drawImage(icon, cursorX[0]
                    + textWidth + 2, iconY,
                    Graphics.LEFT | Graphics.VCENTER);
        }
        // render the text field itself
        TextUtil.drawButton(g, highlighted, true, inputColor,
                cursorX[0], cursorX[1],
                textWidth, fieldHeight
                        + labelFont.getHeight(),
                labelFont, null);

        // render the selected text inside the field
        cursorX[0] += 4;
        cursorX[1] += 4;
        // the prompt is shown in grey
        if (selectedText == "Please Select...") {
            g.setColor(Theme.mutedColor);
        } else {
            g.setColor(Theme.textColor);
        }
        g.drawString(selectedText, cursorX[0],
                cursorX[1], Graphics.TOP | Graphics.LEFT);


        if (highlighted) {
            g.setColor(Theme.highlightColor);
        } else {
            g.setColor(Theme.mutedColor);
        }
        //draw the drop down arrow at the right of the text box

        int dropDwnImageX = 2 + textWidth - 2 - 2 ;
        int dropDwnImageY = cursorX[1] + ((g.getFont()).getHeight()) / 2 - 4;
        g.setColor(Theme.textColor);
        TextUtil.fillTriangleTop(g, dropDwnImageX - 8, dropDwnImageX, dropDwnImageY, 4);

    }

    public boolean isSelectable() {
        return true;
    }

    public void traverseIn() {
        super.traverseIn();
        // Registers this item so the screen reports choices back through onSelect.
        screen.setListener(this);
    }

    public void onSelect(String value) {
        setText(value);
        // Sets state 1 before the listener runs, so isActive is already true inside onChoice.
        handleEvent((byte) 1, null);
        if (listener != null) {
            // Passes the stored text, which is the prompt when value was null.
            listener.onChoice(this, selectedText);
        }
    }

    public void onAction() {
        // -1 is passed when nothing in the list matches.
        screen.openMenuAt(getSelectedIndex());
    }

    public String getName() {
        return null;
    }

    public boolean isActive() {
        return state == 1;
    }

    public void handleEvent(byte state, String label) {
        // Stores the value that paint and isActive read.
        this.state = state;
        repaint();
    }

    public void setValue(String label) {
        // Same as onSelect, but the listener is not notified.
        setText(label);
        handleEvent((byte) 1, null);
    }

    public String getValue() {
        return getText();
    }

}
