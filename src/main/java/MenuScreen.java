/*
 * Base for dialog screens that map keys to onConfirm and onCancel, which subclasses override, and
 * that draw soft keys from the confirm and cancel labels. close returns to parentScreen when one
 * is set, else calls onBack, and then clears the items.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class MenuScreen extends OverlayScreen implements
        DialogActions {
    protected OverlayScreen parentScreen;

    public MenuScreen() {
    }

    /**
     * Raw key codes are checked first, so FIRE confirms only when the key matched none of the soft
     * key, back, '#' or '*' codes; other keys are ignored.
     */
    protected void handleCommand(int inputKey, int logicalKey) {
        // '#' cancels, '*' confirms
        if (inputKey == GameScreen.softKeyRight
                || inputKey == GameScreen.softKeyBack
                || inputKey == Canvas.KEY_POUND) {
            onCancel();
        } else if (inputKey == GameScreen.softKeyLeft
                || inputKey == Canvas.KEY_STAR) {
            onConfirm();
        } else if (logicalKey == Canvas.FIRE) {
            onConfirm();
        }
    }

    public void close() {
        if (parentScreen != null) {
            parentScreen.show();
        } else {
            onBack();
        }
        clear();
    }

    public void onConfirm() {
    }

    public void onCancel() {
    }

    protected void paintSoftKeys(Graphics g) {
        MenuScreen2.drawSoftKeys(g, getConfirmLabel(), getCancelLabel(), false);
    }
}
