/*
 * Paints a full-screen splash: a white fill, the cached ImageBank image at the center, page dots
 * at the bottom center 2 pixels above the edge, and any popup on top. isTransitioning reports true
 * for as long as the splash is shown.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends OverlayScreen {
  public SplashScreen() {
    super("", false, true);
  }

  public boolean isTransitioning() {
    return isShown();
  }

  public void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.drawImage(ImageBank.getCachedImage(), GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
    int[] pos = new int[2];
    pos[0] = GameScreen.centerX;
    pos[1] = GameScreen.screenHeight-2;
    OverlayScreen.paintPageDots(g, pos, 2, Graphics.BOTTOM);
    if (OverlayScreen.popupVisible) OverlayScreen.paintPopup(g);
  }
}
