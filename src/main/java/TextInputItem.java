/*
 * A selectable text field for the list screens, edited either in place through a MultiTapTextField
 * when Main.session.inlineEdit is set, or in a full-screen TextBox opened by the "Change" command
 * or onAction. The three TextBoxes are static and shared by every instance; whichever item opened
 * one last receives its Done and Back commands and returns to its screen. onTextChanged stores the
 * text and passes it to the InputResultListener, while onResult stores text and fires the
 * ItemActionListener. Height is cached, -1 meaning stale, and reported to the screen through
 * adjustItemHeight when it changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputItem extends Item implements SelectionHandler, KeyHandler, TextFieldListener, CommandListener {
    protected static final Font textFont;
    private static TextBox singleLineBox;
    private static TextBox numericBox;
    private static TextBox phoneBox;
    private static TextBox activeBox;
    private boolean plainText;
    private boolean enabled;
    private boolean numeric;
    private boolean phone;
    private boolean filterInput;
    private InputResultListener listener;
    private ItemActionListener onCommit;
    protected MultiTapTextField editor;
    protected int maxLength;
    protected int topPad;
    protected Image icon;
    protected int cachedHeight;
    protected int editorWidth;
    protected boolean showHint;

    static {
        numericBox = null;
        phoneBox = null;
        activeBox = null;
        textFont = Theme.bodyFont;
    }

    public TextInputItem(String label, int maxLength, InputResultListener listener, ItemActionListener onCommit) {
        this.plainText = false;
        this.numeric = false;
        this.phone = false;
        this.enabled = true;
        super.text = "";
        this.cachedHeight = -1;
        this.topPad = -1;
        this.label = label;
        this.maxLength = maxLength;
        this.listener = listener;
        this.showHint = true;
        this.onCommit = onCommit;
        super.text = "";
        addCommand("Change");
        // createEditor runs here, before any subclass fields are set, and must precede
        // updateEditorWidth and setMaxLength, which use the editor.
        createEditor(0);
        updateEditorWidth();
        this.editor.setMaxLength((short) maxLength);
        // The shared boxes are built once, by the first instance constructed, each with Done and
        // Back.
        if (singleLineBox == null) {
            singleLineBox = new TextBox("", "", 160, TextField.ANY);
            singleLineBox.addCommand(AppConstants.doneCommand);
            singleLineBox.addCommand(AppConstants.backCommand);
        }
        if (numericBox == null) {
            numericBox = new TextBox("", "", 10, TextField.NUMERIC);
            numericBox.addCommand(AppConstants.doneCommand);
            numericBox.addCommand(AppConstants.backCommand);
        }
        if (phoneBox == null) {
            phoneBox = new TextBox("", "", 11, TextField.PHONENUMBER);
            phoneBox.addCommand(AppConstants.doneCommand);
            phoneBox.addCommand(AppConstants.backCommand);
        }
    }

    private void updateEditorWidth() {
        // The result depends only on the icon: screen 240 gives 228 without one, and 240 - 14 - 16
        // = 210 with a 16 pixel icon.
        this.editorWidth = (GameScreen.screenWidth * 95) / 100;
        if (this.icon == null) {
            this.editorWidth = (GameScreen.screenWidth - 8) - 4;
        } else {
            this.editorWidth = ((GameScreen.screenWidth - 10) - 4) - this.icon.getWidth();
        }
        this.editor.setWidth(this.editorWidth);
    }

    protected void createEditor(int inputType) {
        this.editor = new MultiTapTextField(textFont, inputType, this);
    }

    public void setIcon(Image icon) {
        // The editor width is recomputed because the icon takes space from the field.
        this.icon = icon;
        updateEditorWidth();
    }

    public void setNumeric(boolean numeric) {
        // Numeric and phone input exclude each other, and either switches the inline editor to
        // input type 1.
        this.numeric = numeric;
        this.phone = false;
        this.plainText = false;
        this.editor.setInputType((byte) 1);
    }

    public void setPhone(boolean phone) {
        this.phone = phone;
        this.numeric = false;
        this.plainText = false;
        this.editor.setInputType((byte) 1);
    }

    public void setScreen(MenuScreen2 owner) {
        // The editor is given the screen as its canvas before the item joins it.
        this.editor.setCanvas(owner);
        super.setScreen(owner);
    }

    public String getText() {
        return super.text;
    }

    public void setText(String text) {
        super.text = text;
        this.editor.setString(text);
    }

    public void clear() {
        this.editor.reset();
        setText("");
    }

    public void setLabel(String label) {
        this.label = label;
    }

    protected void resetHeight() {
        this.cachedHeight = -1;
    }

    protected void computeHeight() {
        // topPad is fixed at 8 on first measure; the field is topPad + 2 + line height + 2, e.g.
        // 26 for a 14 pixel font, with the editor's own height used inline.
        if (this.topPad == -1) {
            this.topPad = 8;
        }
        this.cachedHeight = 0;
        if (Main.session.inlineEdit) {
            this.cachedHeight += (this.topPad + 2) + this.editor.getHeight();
            this.cachedHeight += 2;
            return;
        }
        this.cachedHeight += (this.topPad + 2) + textFont.getHeight();
        this.cachedHeight += 2;
    }

    public int getHeight() {
        if (this.cachedHeight == -1) computeHeight();
        return this.cachedHeight;
    }

    public int getSelectedHeight() {
        return getHeight();
    }

    public int getWidth() {
        return -1;
    }

    public void paint(Graphics g, int w, int h, boolean focused) {
        int[] pos = new int[2];
        if (focused) {
            if (Main.session.inlineEdit) {
                pos[0] = w;
                pos[1] = h;
                this.editor.paintIndicator(g, pos);
            }
        }
        pos[0] = 2;
        pos[1] = 2;
        g.setFont(textFont);
        int fieldHeight = textFont.getHeight();
        if (Main.session.inlineEdit) {
            fieldHeight = this.editor.getHeight();
        }
        if (this.icon != null) {
            // The icon is centred on the row's middle (anchor 6 is VCENTER | LEFT) and pushes the
            // field right by its width plus 2.
            g.drawImage(this.icon, pos[0], h >> 1, 6);
            pos[0] += this.icon.getWidth() + 2;
            int availW = w - (2 + this.icon.getWidth());
        }
        int bg = 16777215;
        if (focused) {
            bg = 11720424;
        }
        TextUtil.drawButton(g, focused, this.enabled, bg, pos[0], pos[1], this.editorWidth, this.topPad + fieldHeight, textFont, null);
        pos[0] += 4;
        pos[1] += 4;
        // With the hint on and empty text, the label is drawn in the muted colour as a
        // placeholder; otherwise the text, or the inline editor, fills the field.
        if (!this.showHint || super.text == null || super.text.length() != 0) {
            if (Main.session.inlineEdit) {
                this.editor.paint(g, pos, Theme.textColor);
                return;
            }
            g.setColor(Theme.textColor);
            g.drawString(super.text, pos[0], pos[1], 20);
            return;
        }
        g.setColor(Theme.mutedColor);
        g.drawString(this.label, pos[0], pos[1], 20);
    }

    public boolean isSelectable() {
        return true;
    }

    public void traverseIn() {
        super.traverseIn();
        // Focusing routes the screen's keys and the editor's events to this item and focuses the
        // editor.
        super.screen.setListener(this);
        this.editor.setListener(this);
        this.editor.setFocused(true);
    }

    public void traverseOut() {
        super.traverseOut();
        this.editor.setFocused(false);
    }

    private void showEditorBox() {
        if (!this.enabled) return;
        // All three shared boxes get this item as listener, so whichever box shows replies here
        // rather than to an item that opened it before.
        singleLineBox.setCommandListener(this);
        phoneBox.setCommandListener(this);
        numericBox.setCommandListener(this);
        // Phone takes priority over plain text and numeric; the single-line box is the default.
        if (this.phone) {
            activeBox = phoneBox;
        } else if (this.plainText) {
            activeBox = singleLineBox;
        } else if (this.numeric) {
            activeBox = numericBox;
        } else {
            activeBox = singleLineBox;
        }
        // The shared box is reset to this item's length limit, label and current text each time it
        // opens.
        activeBox.setMaxSize(this.maxLength);
        activeBox.setTitle(this.label);
        activeBox.setString(super.text);
        GameScreen.showDisplayable(activeBox);
    }

    public void onSelect(String command) {
        if (command == "Change") {
            showEditorBox();
        }
    }

    /**
     * Done puts the text into the editor, which reports it through onTextChanged as an inline edit
     * does, so a StatusItem checks it. Back keeps the old text but still reports it to the
     * listener, if any. The box is emptied either way before the screen returns.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == AppConstants.doneCommand) {
            super.text = activeBox.getString();
            // With filterInput set, the Done text is passed through TextUtil.keepAlphanumeric
            // before it is stored.
            if (this.filterInput) {
                super.text = TextUtil.keepAlphanumeric(super.text);
            }
        }
        if (cmd == AppConstants.doneCommand || cmd == AppConstants.backCommand) {
            activeBox.setString("");
            if (cmd == AppConstants.doneCommand) {
                this.editor.setString(super.text);
            } else if (this.listener != null) {
                this.listener.onResult(this, super.text);
            }
            GameScreen.showScene(super.screen);
        }
    }

    public void onAction() {
        showEditorBox();
    }

    public String getLeftLabel() {
        return "Done";
    }

    public String getRightLabel() {
        return this.editor.getRightLabel();
    }

    public boolean onKey(int keyCode, int type) {
        // The UP and DOWN actions move focus instead of reaching the editor.
        if (GameScreen.isArrowKey(keyCode, type)) {
            if (type == Canvas.UP || type == Canvas.DOWN) {
                super.screen.handleGameAction(type);
                return true;
            }
        }
        if (Main.session.inlineEdit) {
            // In inline mode the first select key only hides the hint, and the editor still gets the
            // key.
            if (this.showHint) {
                if (GameScreen.isSelectKey(keyCode, type)) {
                    this.showHint = false;
                    repaint();
                }
            }
            return this.editor.onKey(keyCode, type);
        }
        // Outside inline mode other keys are left unhandled, returning false to the caller.
        return false;
    }

    /**
     * Held keys follow the same routing as onKey but skip the hint handling.
     */
    public boolean onKeyRepeat(int keyCode, int gameAction) {
        if (GameScreen.isArrowKey(keyCode, gameAction)) {
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                super.screen.handleGameAction(gameAction);
                return true;
            }
        }
        if (Main.session.inlineEdit) {
            return this.editor.onKeyRepeat(keyCode, gameAction);
        }
        return false;
    }

    public void onHeightChanged(int oldWidth, int oldHeight, int newHeight) {
        // The old height is read before the cache is cleared, so adjustItemHeight gets both sizes;
        // without a screen only the cache is cleared and the row repainted.
        int old = getSelectedHeight();
        resetHeight();
        if (super.screen != null) {
            super.screen.adjustItemHeight(this, old, getSelectedHeight());
        }
        repaint();
    }

    public void onTextChanged(Object source, String text) {
        // The text is always stored, but the listener call and repaint happen only when a listener
        // is set.
        super.text = text;
        if (this.listener != null) {
            this.listener.onResult(this, text);
            repaint();
        }
    }

    public void onCancel(Object source) {
        // Cancelling brings the placeholder hint back for an empty field.
        this.showHint = true;
        repaint();
        if (this.listener != null) {
            this.listener.onCancel(this);
        }
    }

    public void onBackAtStart(Object source) {
        super.screen.onBack();
    }

    public void onResult(Object source, String text) {
        // StatusItem reaches this through super.onResult; a null onCommit only stores the text.
        super.text = text;
        if (this.onCommit != null) {
            this.onCommit.onItemAction(this);
        }
    }
}
