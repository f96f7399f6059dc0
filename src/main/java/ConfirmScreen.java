/*
 * Overlay that paints a message over the background image and offers one Continue command.
 * Continue shows the parent screen again, except when the parent is a NewsScreen: then the message
 * is hidden and Main.sendRegistrationDone is called instead.
 */
import javax.microedition.lcdui.Graphics;

public class ConfirmScreen extends OverlayScreen implements SelectionHandler {
  private OverlayScreen parentScreen;
  private String message;

  public ConfirmScreen(String msg, OverlayScreen prev) {
    super("Friendura", true, true, false);
    addCommand("Continue");
    setListener(this);
    parentScreen = prev;
    message = msg;
  }

  protected void onShow() {
    super.onShow();
    // Clears isLocked so the message paints again the next time the screen is shown.
    isLocked = false;
  }

  protected void paintBackground(Graphics g) {
    super.paintBackground(g);
    g.drawImage(ImageBank.backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
    // While locked, only the background is painted.
    if (isLocked) return;
    paintText(g, message);
  }

  public void onSelect(String result) {
    onAction();
  }

  public void onAction() {
    if (parentScreen instanceof NewsScreen) {
      isLocked = true;
      repaint();
      Main.sendRegistrationDone();
    } else {
      parentScreen.show();
    }
  }
}
