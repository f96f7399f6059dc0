/*
 * Non-selectable list item showing text wrapped to the screen width in the small system font, with
 * 2-pixel margins and 2 pixels between lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel extends BaseItem {
  private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private String[] lines;

  public TextPanel(String text) {
    super(null, null);
    lines = TextUtil.wrapLines(text, font, 2, GameScreen.screenWidth-2);
  }

  protected void computeSize() {
    // Top margin, lines, gaps between lines, bottom margin: three lines in a 12-pixel font give 2
    // + 36 + 4 + 2 = 44.
    height = 2 + font.getHeight() * lines.length + 2 * (lines.length-1) + 2;
    contentHeight = height;
  }

  public void paint(Graphics g, int width, int height, boolean highlighted) {
    g.setColor(Theme.textColor);
    g.setFont(font);

    int top = 2;
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 2, top, Graphics.TOP | Graphics.LEFT);
      top += font.getHeight() + 2;
    }
  }

  public boolean isSelectable() {
    return false;
  }
}
