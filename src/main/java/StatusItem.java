/*
 * A text field that checks its value through an AccountListener and shows the outcome with an
 * icon, a field colour and, when focused, wrapped status lines. Editing sets the state to -1;
 * refresh, driven by RefreshTask once the constructor registers the item, asks for a check on its
 * second tick without further edits, or onTextChanged asks at once when the text reaches
 * maxLength. requestCheck sets -2 and calls onValueEntered, and the answer arrives through
 * handleEvent, which stores the state and message, resizes the row on its screen and reports
 * whether the value is active (state 1).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StatusItem extends TextInputItem implements Refreshable, UserAccount {
    protected static final Font titleFont = Theme.titleFont;
    private String key;
    private byte state;
    private String[] statusLines;
    private int tickCount;
    private AccountListener callback;
    private int expandedHeight;

    public StatusItem(String key, String label, int maxLength,
                      InputResultListener listener, ItemActionListener callback,
                      AccountListener accountListener) {
        super(label, maxLength, listener, callback);
        // The field spans the screen minus 2 pixel margins and a column for the tick icon, capped
        // at 8 pixels plus maxLength widths of 'w'; e.g. screen 240 and a 16 pixel icon give 216,
        // and maxLength 10 with 'w' 9 pixels wide caps it at 98, leaving the editor 90 after 8
        // pixels of padding.
        this.editorWidth = (GameScreen.screenWidth - 2) - 2;
        this.editorWidth -= (2 + ImageBank.tickIcon.getWidth()) + 2;
        int idealW = 8 + (titleFont.charWidth('w') * maxLength);
        this.editorWidth = Math.min(this.editorWidth, idealW);
        this.editor.setWidth(this.editorWidth - 8);
        this.key = key;
        this.expandedHeight = -1;
        this.tickCount = 0;
        this.callback = accountListener;
        this.state = -3;
        this.statusLines = null;
        AccountRegistry.register(this);
        RefreshTask.addUpdatable(this);
    }

    /**
     * Called from the superclass constructor before this class's fields are set, so it relies only
     * on the static titleFont.
     */
    protected void createEditor(int inputType) {
        this.editor = new MultiTapTextField(titleFont, inputType, this);
    }

    protected void resetHeight() {
        super.resetHeight();
        this.expandedHeight = -1;
    }

    protected void computeHeight() {
        super.computeHeight();
        // The label row is added to the collapsed height; the expanded height also takes n status
        // lines with 2 pixel gaps between them and 2 below, e.g. two 14 pixel lines add 28 + 2 + 2
        // = 32.
        this.cachedHeight += titleFont.getHeight() + 2;
        this.expandedHeight = this.cachedHeight;
        if (this.statusLines != null) {
            this.expandedHeight += titleFont.getHeight() * this.statusLines.length;
            this.expandedHeight += 2 * (this.statusLines.length - 1);
            this.expandedHeight += 2;
        }
    }

    public int getSelectedHeight() {
        // -1 marks the expanded height as stale after resetHeight.
        if (this.expandedHeight == -1) {
            computeHeight();
        }
        return this.expandedHeight;
    }

    public void paint(Graphics g, int w, int h, boolean focused) {
        int[] pos = new int[2];
        if (focused) {
            if (Main.session.inlineEdit) {
                pos[0] = w;
                pos[1] = 0;
                this.editor.paintIndicator(g, pos);
            }
        }
        pos[0] = 2;
        pos[1] = 2;
        if (this.label != null) {
            g.setFont(titleFont);
            g.setColor(Theme.textColor);
            g.drawString(this.label, pos[0], pos[1], 20);
            pos[1] += titleFont.getHeight() + 2;
        }
        if (focused) {
            if (this.statusLines != null) {
                // Status lines are drawn only in states 0 and 1 and only while focused, the case
                // getSelectedHeight makes room for.
                if (this.state == 0 || this.state == 1) {
                    if (this.state == 1) {
                        g.setColor(37163);
                    } else {
                        g.setColor(9502720);
                    }
                    for (int i = 0; i < this.statusLines.length; i++) {
                        g.drawString(this.statusLines[i], pos[0], pos[1], 20);
                        pos[1] += titleFont.getHeight();
                        if (i < this.statusLines.length - 1) {
                            pos[1] += 2;
                        }
                    }
                    pos[1] += 2;
                }
            }
        }
        int fieldHeight = titleFont.getHeight();
        if (Main.session.inlineEdit) {
            fieldHeight = this.editor.getHeight();
        }
        int bg = 0;
        // States -3, -2 and -1 keep the plain field colours; -2 and -1 show the ellipse icon while
        // a check is pending or due, 0 shows the cross and 1 the tick.
        switch (this.state) {
            case -3:
                bg = 16777215;
                if (focused) {
                    bg = 11720424;
                }
                this.icon = null;
                break;
            case -2:
                bg = 16777215;
                if (focused) {
                    bg = 11720424;
                }
                this.icon = ImageBank.ellipseIcon;
                break;
            case -1:
                bg = 16777215;
                if (focused) {
                    bg = 11720424;
                }
                this.icon = ImageBank.ellipseIcon;
                break;
            case 0:
                bg = 16763840;
                this.icon = ImageBank.crossIcon;
                break;
            case 1:
                bg = 13500352;
                this.icon = ImageBank.tickIcon;
                break;
        }
        if (this.icon != null) {
            // The icon is centred on the field's vertical middle, just right of the field; anchor
            // 6 is VCENTER | LEFT.
            int iconOfs = pos[1] + ((this.topPad + fieldHeight) >> 1);
            g.drawImage(this.icon, (pos[0] + this.editorWidth) + 2, iconOfs, 6);
        }
        TextUtil.drawButton(g, focused, true, bg, pos[0], pos[1],
                this.editorWidth, this.topPad + fieldHeight, titleFont, null);
        pos[0] += 4;
        pos[1] += 4;
        if (Main.session.inlineEdit) {
            this.editor.paint(g, pos, Theme.textColor);
            return;
        }
        g.setColor(Theme.textColor);
        g.drawString(super.text, pos[0], pos[1], 20);
        pos[1] += titleFont.getHeight();
    }

    public void traverseIn() {
        super.traverseIn();
        // Gaining focus grows the row from its collapsed to its expanded height so the status
        // lines fit; traverseOut reverses it.
        super.screen.adjustItemHeight(this, getHeight(), getSelectedHeight());
    }

    public void traverseOut() {
        super.traverseOut();
        super.screen.adjustItemHeight(this, getSelectedHeight(), getHeight());
    }

    public void refresh() {
        if (super.screen != null && !super.screen.isShown()) {
            return;
        }
        // A check fires on the second refresh after the last edit, and only in state -1. The
        // screen must be shown or unset.
        this.tickCount++;
        if (this.tickCount < 2) {
            return;
        }
        if (this.state == -1) {
            this.tickCount = 0;
            requestCheck();
        }
    }

    private void requestCheck() {
        this.state = -2;
        this.callback.onValueEntered(this);
    }

    public void onResult(Object source, String password) {
        super.onResult(source, password);
    }

    public void onTextChanged(Object source, String text) {
        super.onTextChanged(source, text);
        this.tickCount = 0;
        this.state = -1;
        // Reaching maxLength requests the check at once instead of waiting for refresh.
        if (text.length() == super.maxLength) {
            requestCheck();
        }
        repaint();
    }

    public void handleEvent(byte status, String statusText) {
        this.state = status;
        if (statusText == null || statusText.equals("")) {
            this.statusLines = null;
        } else {
            this.statusLines = TextUtil.wrapText(statusText, titleFont, 2, GameScreen.screenWidth - 2);
        }
        // Heights are measured before and after the reset with the measure matching focus, so the
        // screen shifts the following items by the right difference.
        boolean needFullRepaint = super.screen.getCurrentItem() == this;
        int oldHeight = needFullRepaint ? getSelectedHeight() : getHeight();
        resetHeight();
        int newHeight = needFullRepaint ? getSelectedHeight() : getHeight();
        super.screen.adjustItemHeight(this, oldHeight, newHeight);
        this.callback.onAccountStateChanged(this, isActive());
        repaint();
    }

    public boolean isActive() {
        return this.state == 1;
    }

    public void setText(String value) {
        super.setText(value);
        // Any new text drops back to the unchecked state, so setValue marks it active afterwards
        // through handleEvent.
        this.state = -3;
    }

    public void setValue(String accountName) {
        setText(accountName);
        handleEvent((byte) 1, null);
        this.callback.onValueSet(this);
    }

    public String getValue() {
        return super.text;
    }

    public String getName() {
        return this.key;
    }
}
