/*
 * Abstract base for list rows drawn on a Graphics. It keeps a height and a content height that are
 * computed lazily, and it supplies static drawing helpers that share a two-element pos array as an
 * x,y cursor, each helper moving it on. Subclasses fill both heights in computeSize, and
 * invalidate resets them so the next read recomputes. On focus the item registers itself as the
 * screen's selection listener and asks for a resize; onSelect and onAction forward to the
 * ItemActionListener when one was given.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseItem extends Item implements SelectionHandler {

    protected ItemActionListener listener;
    /**
     * -1 means not yet computed; computeSize must overwrite it.
     */
    protected int height = -1;
    protected int contentHeight = -1;

    public BaseItem(String text, ItemActionListener listener) {
        this.label = text;
        this.listener = listener;

        setLabel(text);
    }

    public int getWidth() {
        return -1;
    }

    public final int getHeight() {
        // Lazy: the first call (or the first after invalidate) runs computeSize, and later calls
        // reuse the cached value.
        if (height == -1) {
            computeSize();
        }
        return height;
    }

    public int getSelectedHeight() {
        if (contentHeight == -1) {
            computeSize();
        }
        return contentHeight;
    }

    protected final void invalidate() {
        height = -1;
        contentHeight = -1;
    }

    protected abstract void computeSize();

    /**
     * When active, fills from the pos origin and adds a top-right corner triangle; when inactive,
     * fills from 0,0 and ignores pos.
     */
    protected void drawBackground(Graphics g, int[] pos, int width, int height, boolean active) {
        if (active) {
            g.setColor(0x00B2D6E8);
            g.fillRect(pos[0], pos[1], width, height);

            g.setColor(0x004799C2);
            // screen must be an OverlayScreen. When it scrolls, the corner triangle moves left
            // by the scrollbar margin.
            if (((OverlayScreen) screen).isScrollable()) {
                // Pulls the triangle left so the scrollbar margin does not cover it.
                width -= MenuScreen2.margin;
            }
            // Example: width 240 and a 240-pixel screen give triangleSize 12, so the corners are
            // (228,0), (240,0) and (240,12).
            g.fillTriangle(width - triangleSize, 0, width, 0, width, triangleSize);
        } else {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, width, height);
        }
    }

    public static void drawText(Graphics g, int[] pos, int width, int height,
            Font font, String text) {
        drawTextClipped(g, pos, width, height, font, text, g.getColor());
    }

    protected static void drawTextClipped(Graphics g, int[] pos, int width, int height,
            Font font, String text, int color) {
        if (text == null || text.length() == 0) {
            return;
        }
        g.setFont(font);
        g.setColor(color);

        // Room left between the cursor and the right edge; text wider than this is clipped and
        // gets an ellipsis.
        int maxWidth = width - pos[0];
        int textWidth = font.stringWidth(text);
        if (textWidth > maxWidth) {
            // Truncate and add ellipsis
            drawTruncated(g, pos, width, height, font, text, textWidth);
        } else {
            drawLine(g, pos, text);
        }
    }

    public static void drawLines(Graphics g, int[] pos, int width, int height,
            Font font, String[] lines, int color, int lineX) {
        drawLinesLimited(g, pos, width, height, font, lines, color, lineX, 0);
    }

    protected static void drawLinesLimited(Graphics g, int[] pos, int width, int height,
            Font font, String[] lines, int color, int lineX, int limit) {
        if (lines == null || lines.length == 0) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        // A limit of zero or less, or one at or above the line count, draws every line.
        if (limit <= 0 || limit >= lines.length) {
            // Draw all lines
            for (int i = 0; i < lines.length; i++) {
                drawLine(g, pos, lines[i]);
                // Only the first line starts at the caller's pos[0]; every later line starts at
                // lineX.
                pos[0] = lineX;
            }
        } else if (limit < lines.length) {
            // Draw only the specified amount
            for (int i = 0; i < limit; i++) {
                if (i == limit - 1) {
                    // Truncate and add ellipsis to last line
                    drawTruncated(g, pos, width, height, font, lines[i], font.stringWidth(lines[i]));
                } else {
                    // Draw one line
                    drawLine(g, pos, lines[i]);
                    pos[0] = lineX;
                }
            }
        }
    }

    private static void drawLine(Graphics g, int[] pos, String text) {
        g.drawString(text, pos[0], pos[1],
                Graphics.TOP | Graphics.LEFT);
        // Advances by the body font height plus 2, whatever font was used for the line.
        pos[1] += Theme.bodyFont.getHeight() + 2;
    }

    private static void drawTruncated(Graphics g, int[] pos, int width, int height, Font font, String text, int textWidth) {
        // Truncate and add ellipsis
        int ellipsisWidth = font.stringWidth("...");
        // Clips the text so the ellipsis has room. pos is not advanced here, so callers that keep
        // drawing must move the cursor themselves.
        g.setClip(pos[0], pos[1], width - pos[0] - ellipsisWidth, height);
        g.drawString(text, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the whole screen by undoing the current translation.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameScreen.screenWidth, GameScreen.screenHeight);
        // The ellipsis follows the text or sits in the right-edge slot, whichever is further left;
        // e.g. x 50, width 200, ellipsis 9, text 300 gives clip width 141 and the ellipsis at x
        // 191.
        g.drawString("...", Math.min(pos[0] + textWidth, width - ellipsisWidth), pos[1], Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageFrame(Graphics g, int[] pos, boolean active, Image image) {
        drawImageFrameSized(g, pos, active, image, Main.thumbnailWidth, Main.thumbnailHeight);
    }

    /**
     * With a null image the frame is drawn at the given size as an empty placeholder.
     */
    public static void drawImageFrameSized(Graphics g, int[] pos, boolean active, Image image, int width, int height) {
        // Draw image
        if (image != null) {
            g.drawImage(image, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);

            // Ignore passed image dimension in favor of the actual image dimension
            width = image.getWidth();
            height = image.getHeight();
        }
        // Draw frame
        if (active) {
            g.setColor(0x00B2D6E8);
        } else {
            g.setColor(0x00FFFFFF);
        }
        // A plain rectangle in the background colour goes under the rounded border, so the rounded
        // corners show that colour.
        g.drawRect(pos[0], pos[1], width - 1, height - 1);
        g.setColor(Theme.borderColor);
        g.drawRoundRect(pos[0], pos[1], width - 1, height - 1, 2, 2);

        // Update position
        pos[0] += width;
        pos[1] += height;
    }

    protected void drawLabel(Graphics g, int[] pos, boolean active, String label, int alignment) {
        if (label != null) {
            g.setFont(Theme.bodyFont);

            // Draw label
            if (active) {
                g.setColor(Theme.highlightColor);
            } else {
                g.setColor(0x00888888);
            }
            g.drawString(label, pos[0], pos[1], alignment);
            // Moves x left past the label plus 2, because with right alignment the next element
            // goes to the label's left.
            pos[0] -= g.getFont().stringWidth(label) + 2;
        }
    }

    public static void drawLabelLine(Graphics g, int[] pos, boolean active,
            String label, boolean advanceLine) {
        if (active) {
            drawLabelColor(g, pos, Theme.highlightColor, label, advanceLine);
        } else {
            drawLabelColor(g, pos, Theme.textColor, label, advanceLine);
        }
    }

    public static void drawLabelColor(Graphics g, int[] pos, int color, String label, boolean advanceLine) {
        if (label != null) {
            g.setColor(color);
            g.setFont(Theme.boldFont);

            // Draw one label
            g.drawString(label, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
            // Either steps down one bold line plus 2, or steps right by the label's width plus one
            // space.
            if (advanceLine) {
                pos[1] += g.getFont().getHeight() + 2;
            } else {
                pos[0] += Theme.boldFont.stringWidth(label + " ");
            }
        }
    }

    protected void drawDivider(Graphics g, int width, int height, boolean active) {
        g.setColor(0x00CCCCCC);
        // An active divider spans the whole screen width; an inactive one is inset 2 pixels from
        // the item's edges.
        if (active) {
            g.drawLine(0, 0, GameScreen.screenWidth, 0);
            g.drawLine(0, height, GameScreen.screenWidth, height);
        } else {
            g.drawLine(2, 0, width - 2, 0);
            g.drawLine(2, height, width - 2, height);
        }
    }

    public boolean isSelectable() {
        return true;
    }

    public void traverseIn() {
        // Order matters: the item becomes the listener, grows from height to contentHeight, then
        // the base traversal runs.
        screen.setListener(this);
        screen.adjustItemHeight(this, height, contentHeight);
        super.traverseIn();
    }

    public void traverseOut() {
        // Reverses the resize done in traverseIn.
        screen.adjustItemHeight(this, contentHeight, height);
        super.traverseOut();
    }

    public void onSelect(String label) {
        onAction();
    }

    public void onAction() {
        if (listener != null) {
            listener.onItemAction(this);
        }
    }

    /**
     * 5% of the screen width, fixed when the class loads.
     */
    private static final int triangleSize = GameScreen.screenWidth * 5 / 100;
}
