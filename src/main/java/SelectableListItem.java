/*
 * A header item that unfolds in place into a dropdown of its entries. expand and collapse flip the
 * expanded flag and ask the screen to resize this item between contentHeight and expandedY. While
 * the item is expanded, UP and DOWN keys or taps move selectedIndex, which wraps within 1 to
 * size-1. Activating the entry that is already selected hands its text to the selection handler.
 * When the item is collapsed, keys go to the screen. Entering the item registers it as the
 * screen's menu, and leaving it collapses the dropdown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entry 0 of entries is the header label. When expanded, entries 1 to size-1 are listed as a
 * dropdown below the header and the chosen one goes to selectionHandler.onSelect.
 */
public class SelectableListItem
        extends ImageLabelItem {

    /**
     * This is the item's full height when expanded, and also the y of the closing line that
     * paintDropdown draws.
     */
    protected int expandedY = -1;
    protected boolean expanded = false;
    /**
     * expand resets this to 1 each time, because the header at index 0 is never a dropdown row.
     */
    protected int selectedIndex = 0;
    protected SelectionHandler selectionHandler;

    public SelectableListItem(String label, Image image, String action,
                            SelectionHandler listener) {
        super(label, image, action, null);
        this.selectionHandler = listener;
    }

    public int getSelectedHeight() {
        // A contentHeight of -1 means the size has not been computed yet, so it is computed lazily
        // on first query.
        if (contentHeight == - 1) {
            computeSize();
        }

        if (expanded) {
            return expandedY;
        }
        else {
            return contentHeight;
        }
    }

    protected void computeSize() {
        super.computeSize();
        computeExpandedHeight();
    }

    /**
     * Only runs when entries exist, otherwise expandedY stays -1. For example: height 20,
     * maxVisibleTabs 5, label font 14, 4 entries gives 20+2+5+2 = 29, plus 17*3 = 80.
     */
    protected void computeExpandedHeight() {
        if (entries != null) {
            expandedY = height + 2 + OverlayScreen.maxVisibleTabs + 2;
            //items + separators
            expandedY +=
                    (3 + Theme.labelFont.getHeight()) *
                    (entries.size() - 1);
        }
    }

    public void paint(Graphics g, int width, int height, boolean focus) {
        paintBackground(g, width, height, focus);
        super.paint(g, width, height, focus);

        if (focus && expanded) {
            paintDropdown(g, width, height);
        }
    }

    protected void paintDropdown(Graphics graphics, int width, int bottom) {
        if (!expanded) {
            return;
        }

        int centerX = width >> 1;
        // The dropdown begins at the collapsed header height and is filled down to the bottom
        // passed in by paint.
        int top = this.height;
        int size = OverlayScreen.maxVisibleTabs;

        graphics.setColor(0x00e2e6e9);
        graphics.fillRect(0, top, GameScreen.screenWidth, bottom - top);

        graphics.setColor(0x00d7dcdc);
        graphics.drawLine(0, this.height, GameScreen.screenWidth, this.height);

        graphics.setColor(0x00b2d6e8);
        // The pointer triangle is maxVisibleTabs tall and twice that wide, centred on the item.
        // Rows start size+2 below it, which matches the offset used by computeExpandedHeight and
        // onPointerPressed.
        TextUtil.fillTriangleTop(graphics, centerX - size, centerX + size,
                                 top, size);

        //entries below the header
        int y = top + (size + 2);
        graphics.setFont(Theme.labelFont);
        if (entries != null) {
            for (int i = 1; i < entries.size(); i++) {

                if (i == selectedIndex) {
                    // The arrow's right edge sits 2 pixels left of the centred text's left edge.
                    int arrowX = centerX -
                            (graphics.getFont().stringWidth((
                                    String) entries.elementAt(i)) >> 1) - 2;
                    graphics.drawImage(ImageBank.rightArrow, arrowX, y,
                                       Graphics.RIGHT | Graphics.TOP);
                    graphics.setColor(0x004799c2);
                }
                else {
                    graphics.setColor(Theme.textColor);
                }

                graphics.drawString( (String) entries.elementAt(i), centerX,
                                    y,
                                    Graphics.HCENTER | Graphics.TOP);
                y += Theme.labelFont.getHeight();

                if (i < entries.size() - 1) {
                    graphics.setColor(0x00d7dcdc);
                    graphics.drawLine(0, y, width, y);
                    // Each row except the last is followed by a separator and a 3 pixel gap, so
                    // each step is label height plus 3, as in computeExpandedHeight.
                    y += 3;
                }
            }
        }

        graphics.setColor(0x00b2d6e8);
        // The bottom border is drawn at expandedY-1, the last pixel row of the expanded area.
        graphics.drawLine(0, expandedY - 1, GameScreen.screenWidth,
                          expandedY - 1);
    }

    public void traverseIn() {
        ( (OverlayScreen) screen).setMenu(this);
        super.traverseIn();
    }

    public void traverseOut() {
        if (expanded) {
            collapse();
        }
        super.traverseOut();
    }

    private void expand() {
        expanded = true;
        selectedIndex = 1;
        // The screen is told the old and new heights, so it can move the items below this one.
        screen.adjustItemHeight(this, contentHeight, expandedY);
        repaint();
    }

    private void collapse() {
        expanded = false;
        screen.adjustItemHeight(this, expandedY, contentHeight);
        repaint();
    }

    private void selectNext() {
        if (expanded) {
            selectedIndex++;
            // With 4 entries, moving down from index 3 wraps to 1.
            if (selectedIndex >= entries.size()) {
                selectedIndex = 1;
            }
        }
    }

    private void selectPrevious() {
        if (expanded) {
            selectedIndex--;
            if (selectedIndex < 1) {
                // Moving up from index 1 wraps to the last entry, size-1.
                selectedIndex = entries.size() - 1;
            }
        }
    }

    public void addCommand(String text) {
        super.addCommand(text);
        // expandedY depends on entries.size(), so it is recomputed after each added command.
        computeExpandedHeight();
    }

    public void onBack() {
        if (expanded) {
            collapse();
        }
        else {
            // When collapsed, Back is passed to the screen as a right soft-key press.
            screen.handleCommand(GameScreen.softKeyRight, 0);
        }
    }

    public void onPointerPressed(int x, int y) {
        if (!expanded) {
            activate();
        }
        else {
            // Taps on the header or the triangle, above the first row, are ignored.
            int tabY = this.height + OverlayScreen.maxVisibleTabs + 2;
            if (y < tabY) {
                return;
            }

            int tabIndex = 1;
            // One pass per listed entry, 1 to size-1; a tap below the last row matches none.
            for (int i = 1; i < entries.size(); i++) {
                // Each row band is label height plus 3 pixels tall. With a label font of 14, the
                // first band runs from tabY to tabY+17.
                int tabBottom = tabY + Theme.labelFont.getHeight() + 1 +
                        2;

                if (y < tabY || y > tabBottom) {
                    tabY = tabBottom;
                    tabIndex++;
                    continue;
                }

                // A first tap on a row only highlights it. A second tap on the same row confirms
                // it.
                if (tabIndex == selectedIndex) {
                    selectionHandler.onSelect( (String) entries.elementAt(
                        selectedIndex));
                }
                else {
                    selectedIndex = tabIndex;
                    repaint();
                }
                break;
            }
        }
    }

    public void onKeyPressed(int code) {
        if (expanded) {
            switch (code) {
                case Canvas.UP:
                    selectPrevious();
                    break;
                case Canvas.DOWN:
                    selectNext();
                    break;
                default:
                    break;
            }
        }
        else {
            // While collapsed, key presses go to the screen for normal navigation.
            screen.handleGameAction(code);
        }
    }

    public void activate() {
        if (entries == null) {
            return;
        }
        else if (entries.size() == 1) {
            // With only the header entry there is nothing to list, so the header's own text is
            // selected at once without expanding.
            selectionHandler.onSelect( (String) entries.elementAt(0));
        }
        else if (expanded) {
            selectionHandler.onSelect( (String) entries.elementAt(selectedIndex));
        }
        else {
            expand();
        }
    }

    public boolean handlesKeys() {
        return true;
    }

    public void onSelectKey() {
        activate();
    }

    public boolean isExpanded() {
        return expanded;
    }
}
