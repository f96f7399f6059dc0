/*
 * Abstract base for a scrollable list screen on MIDP. It keeps Items in a Vector of ItemEntry
 * records, each with a current screen y (top) and an unscrolled y (baseTop), and handles
 * selection, scrolling, a popup command menu, soft keys, and key and pointer input. The static
 * layout must run before any screen is built, because the constructor reads softKeyY, headerHeight
 * and titleBarHeight. Keys go first to a KeyHandler item, then through the lock rules to
 * handleGameAction or handleCommand, and end at the SelectionHandler listener. paint, insertItemAt
 * and save/restore selection hold the shared lock, and subclasses supply onBack, paintBackground
 * and paintScrollBar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen2 {
    /**
     * When true and no middle label is given, drawSoftKeysAt centers defaultLabel in the soft key
     * bar. paintSoftKeys passes it only on its final path, where a menu or command label is known.
     */
    protected boolean showFooter;

    /**
     * Footer text centered in the soft key bar of every screen whose showFooter is set.
     */
    public static String defaultLabel = "";
    /**
     * When true, up/down keys and swipes step by group through selectNextGroup/selectPreviousGroup
     * instead of moving to the adjacent entry.
     */
    protected boolean fullScroll = false;
    // the command to use for "Back"
    protected String backLabel = "Back";
    /**
     * When non-null, this replaces the left soft key label while the popup is closed, ahead of
     * item action labels and commands.
     */
    protected String commandLabel = null;

    /**
     * Full width minus the border and minus the larger of margin and border. Items use this
     * narrower width while the scroll bar is shown.
     */
    public static int screenWidth;
    /**
     * Width minus the border on both sides. Items use it when all content fits.
     */
    public static int contentWidth;
    public static int screenHeight;
    /**
     * Both flags are set together, and only when width is strictly greater than height.
     */
    public static boolean isLandscape;
    public static boolean isWideScreen;

    /**
     * While set, screens other than MenuScreen show only the right soft key, hide the scroll bar,
     * and drop keys except cancel or LEFT, which go back.
     */
    protected volatile boolean isLocked;

    /**
     * Controls whether the LEFT and RIGHT game actions act as back and FIRE in handleGameAction.
     */
    protected boolean allowBack;

    protected String title;

    protected boolean hasImage;
    protected Image image;
    /**
     * Top of the content area. Entries wholly above it are not painted, and taps at or above it
     * are ignored.
     */
    private int titleHeight;
    /**
     * Title area height when an image is shown: the larger of titleBarHeight and
     * ImageBank.lastIndex.
     */
    public static int headerHeight;
    public static int titleBarHeight;

    /**
     * Static and shared by all screens. It is added to titleHeight to form the unscrolled top of
     * the first entry.
     */
    protected static int scrollBase = 0;
    /**
     * One pixel above the soft key bar. New screens use it as their contentBottom.
     */
    public static int softKeyY;
    /**
     * Bottom edge of the content area. Entries starting at or below it are not painted, and taps
     * at or below it go to the soft keys.
     */
    private int contentBottom;
    /**
     * Gap kept between the bottom of the last visible entry and contentBottom when scrolling
     * entries into view.
     */
    protected int bottomPadding = 1;

    protected static final Font menuFont = Theme.DEFAULT_FONT;
    protected boolean menuOpen = false;
    /**
     * Popup geometry is computed once in layout and shared by all screens.
     */
    private static int menuHeight;
    private static int menuWidth;
    private static int menuX;
    private static int menuY;
    private static int menuTextX;
    private static int maxVisibleItems;

    /**
     * Popup rows firstVisible up to, but not including, lastVisible are drawn. A lastVisible of 0
     * tells paintPopupMenu to recompute the window.
     */
    protected int firstVisible;
    protected int lastVisible;
    protected int selectedIndex;

    // about 2% of the screen width, at least 4
    protected static int margin = 4;
    protected static int innerWidth;

    protected static int[] sizeScratch = new int[4];
    protected static int[] posScratch = new int[4];
    /**
     * Visible content height, contentBottom minus titleHeight. setTitleHeight and setContentBottom
     * recompute it.
     */
    protected int maxScroll;
    /**
     * Scroll thumb length in pixels, scaled to maxScroll. It is 0 when everything fits, which
     * hides the scroll bar and widens the items.
     */
    protected int scrollSpace;
    /**
     * Scroll thumb position within the track, set by updateScrollFor.
     */
    protected int swipeOffset;
    /**
     * Receives command strings through onSelect and the FIRE action through onAction. It must be
     * set before a select key or popup tap reaches a screen with commands, because those paths
     * call it directly.
     */
    private SelectionHandler listener;
    /**
     * Popup entries. refreshMenuItems rebuilds this reference on every paint from the current
     * item's entries or from menuEntries, so it can refer to either vector.
     */
    protected Vector menuItems;

    // commands added to this screen
    public Vector menuEntries;
    /**
     * Guards entries and the selection fields during painting, insertion and selection
     * save/restore.
     */
    protected final Object lock = new Object();
    /**
     * ItemEntry records in display order. Each holds the item, its indent, and its scrolled and
     * unscrolled tops.
     */
    private Vector entries;

    /**
     * Index of the selected entry. It stays 0 on an empty list, where getCurrentItem returns null.
     */
    protected volatile int currentIndex;

    protected static int borderWidth = 0;
    /**
     * Sum of the unselected item heights plus the spacing given at insertion. While it is 0,
     * recalcScroll leaves the scroll values alone.
     */
    private int totalHeight;
    /**
     * Screen y of the selected entry at the last saveSelection. restoreSelection scrolls the list
     * so the chosen entry returns to this y.
     */
    private int savedScroll;

    private Item savedItem = null;
    private int savedIndex;

    /**
     * Creates a screen with an empty title.
     */
    protected MenuScreen2() {
        this("");
    }

    /**
     * Lays out for the current GameScreen size with a new border width.
     */
    public static void setSizeAndPadding(int borderWidth) {
        layout(GameScreen.screenWidth, GameScreen.screenHeight, borderWidth);
    }

    /**
     * Lays out for a new size and keeps the current border width.
     */
    public static void setSize(final int width, final int height) {
        layout(width, height, borderWidth);
    }

    /**
     * Computes all shared static metrics from the screen size. Example: width 240, height 320,
     * border 2 gives margin 240*2/100=4 (floor 4), innerWidth 236, screenWidth 240-2-4=234,
     * contentWidth 236, popup width 216 at x 12, and popup text center 120.
     */
    protected static void layout(final int width, final int height,
                                 final int border) {
        borderWidth = border;
        screenHeight = height;
        //margin is about 2% of screen width.
        margin = (width * 2 / 100);
        margin = Math.max(margin, 4);
        innerWidth = width - margin;
        screenWidth = width;
        screenWidth -= border;
        screenWidth -= Math.max(margin, border);
        contentWidth = width - 2 * border;
        // ImageBank.lastIndex is set only while it is negative, to 14% of the width (33 for width
        // 240). After that it keeps its value across later layouts.
        if (width > 0 && ImageBank.lastIndex < 0) {
            ImageBank.lastIndex = (width * 14) / 100;
        }
        if (ImageBank.portraitImage == null) {
            titleBarHeight = Theme.TITLE_FONT.getHeight() + 2;
        } else {
            titleBarHeight = ImageBank.portraitImage.getHeight();
        }
        headerHeight = Math.max(titleBarHeight, ImageBank.lastIndex);
        if (ImageBank.cameraImage == null) {
            softKeyY = screenHeight - Theme.SOFTKEY_FONT.getHeight();
        } else {
            softKeyY = screenHeight
                    - ImageBank.cameraImage.getHeight();
        }

        // Moves softKeyY one pixel up, so the content area ends just above the bar.
        softKeyY--;

        // Popup height is 75% of the height plus 8, and it sits 4 pixels above the soft keys. For
        // height 320 that is 248 pixels.
        menuHeight = (height * 75) / 100 + 8;
        menuWidth = (width * 90) / 100;
        menuX = (width - menuWidth) >> 1;
        menuTextX = (menuWidth >> 1) + menuX;
        menuY = softKeyY - menuHeight - 4;
        // One font row is kept for the popup title, so 248 pixels with a 16-pixel font gives
        // 15-1=14 rows.
        maxVisibleItems = (menuHeight / menuFont.getHeight()) - 1;

        if (width > height) {
            isLandscape = true;
            isWideScreen = true;
        } else {
            isLandscape = false;
            isWideScreen = false;
        }

        // OverlayScreen receives the same size and border.
        OverlayScreen.layout(width, height, border);
    }

    /**
     * Depends on layout having run: setImage(null, false) sets titleHeight to titleBarHeight, and
     * contentBottom starts at softKeyY. Both calls recompute maxScroll.
     */
    protected MenuScreen2(final String title) {
        this.title = title;
        this.entries = new Vector();
        this.allowBack = true;
        this.fullScroll = false;
        setImage(null, false);
        setContentBottom(softKeyY);
    }

    /**
     * Also recomputes maxScroll, because the visible height depends on the content top.
     */
    protected void setTitleHeight(final int height) {
        titleHeight = height;
        maxScroll = getContentBottom() - titleHeight;
    }

    protected int getContentTop() {
        return titleHeight;
    }

    protected void setContentBottom(final int contentBottom) {
        this.contentBottom = contentBottom;
        maxScroll = getContentBottom() - titleHeight;
    }

    protected int getContentBottom() {
        return contentBottom;
    }

    /**
     * A null or empty title is ignored and the current title is kept.
     */
    public void setTitle(final String title) {

        if (title == null || title.equals("")) {
            return;
        }
        this.title = title;
        repaint();
    }

    /**
     * Switches the title area between titleBarHeight and headerHeight. With animate, existing
     * entries shift by the difference. For example, with header 40 and bar 20, adding an image
     * moves every entry down 20 and removing it moves them up 20. Without animate, entries keep
     * their positions.
     */
    public void setImage(final Image image, final boolean animate) {
        this.image = image;
        final int heightChange = headerHeight - titleBarHeight;
        if (image == null) {
            setTitleHeight(titleBarHeight);
            hasImage = false;
            if (animate) {
                moveEntriesFrom(0, heightChange);
            }

        } else {
            setTitleHeight(headerHeight);
            hasImage = true;
            if (animate) {
                moveEntriesDown(0, heightChange);
            }
        }
    }

    /**
     * Creates the vector on first use. A label already present is ignored.
     */
    public void addCommand(String label) {
        if (menuEntries == null) {
            menuEntries = new Vector(1);
        }
        if (menuEntries.contains(label)) {
            return;
        }
        menuEntries.addElement(label);
    }

    /**
     * Leaves an empty, non-null command list, so paintSoftKeys then shows no left label.
     */
    protected void resetCommands() {
        menuEntries = new Vector();
    }

    /**
     * Hook with an empty body. paint calls it with an untranslated Graphics whenever title is
     * non-null.
     */
    protected void paintTitle(final Graphics g) {
    }

    /**
     * bottomY is the distance from softKeyY to the screen bottom. With the origin at softKeyY,
     * labels anchor at the bottom edge of the screen.
     */
    public static void drawSoftKeys(final Graphics g, final String leftLabel,
                                    final String rightLabel, final boolean showFooter) {
        drawSoftKeysAt(g, GameScreen.screenHeight - MenuScreen2.softKeyY,
                leftLabel, rightLabel, null, showFooter);
    }

    /**
     * Draw soft key labels
     */
    public static void drawSoftKeysAt(final Graphics g, final int bottomY,
                                      final String leftLabel, final String rightLabel, final String middleLabel,
                                      final boolean showFooter) {
        // Coordinates are relative to the caller's translation, with y 0 at the top of the bar.
        // Two gradient bands and a divider line form the bar. A middle label takes precedence over
        // defaultLabel.
        g.setFont(Theme.SOFTKEY_FONT);
        TextUtil.drawGradient(g, 0, 0, GameScreen.screenWidth, g.getFont()
                .getHeight() >> 1, Theme.SOFTKEY_GRADIENT_START,
                Theme.SOFTKEY_GRADIENT_END);
        TextUtil.drawGradient(g, 0, g.getFont().getHeight() >> 1,
                GameScreen.screenWidth, (g.getFont().getHeight() >> 1) + 2,
                Theme.SOFTKEY_FOOTER_START, Theme.SOFTKEY_FOOTER_END);
        g.setColor(Theme.SOFTKEY_DIVIDER);
        g.drawLine(0, 0, GameScreen.screenWidth, 0);
        g.setColor(Theme.SOFTKEY_TEXT_COLOR);
        if (leftLabel != null) {
            g.drawString(leftLabel, 1, bottomY, g.BOTTOM | g.LEFT);
        }
        if (middleLabel != null) {
            g.drawString(middleLabel, GameScreen.centerX, bottomY,
                    g.HCENTER | g.BOTTOM);
        } else if (showFooter) {
            g.drawString(defaultLabel, GameScreen.centerX, bottomY, g.HCENTER
                    | g.BOTTOM);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, GameScreen.screenWidth - 1, bottomY,
                    g.BOTTOM | g.RIGHT);
        }
    }

    /**
     * Label precedence: a KeyHandler item supplies both labels. Otherwise the right label is
     * "Cancel" while the popup is open, else backLabel. The left label is "Select" while open,
     * else commandLabel, the item's actionLabel, the single command's name, or "Menu" when there
     * are several. An empty command list leaves the left label null.
     */
    protected void paintSoftKeys(final Graphics g) {
        String leftLabel = null;
        String rightLabel = null;
        if (getCurrentItem() instanceof KeyHandler) {
            final KeyHandler caret = (KeyHandler) getCurrentItem();
            drawSoftKeys(g, caret.getLeftLabel(), caret.getRightLabel(),
                    false);
            return;
        }
        // Get right label
        if (menuOpen) {
            rightLabel = "Cancel";
        } else {
            rightLabel = backLabel;
        }
        // a locked screen shows only the right label, except for menu screens
        if (isLocked && (!(this instanceof MenuScreen))) {
            drawSoftKeys(g, null, rightLabel, false);
            return;
        }
        if (menuItems == null) {
            drawSoftKeys(g, leftLabel, rightLabel, false);
            return;
        }
        if (menuOpen) {
            leftLabel = "Select";
        } else {
            if (commandLabel != null) {
                leftLabel = commandLabel;
            } else if (getItemAt(currentIndex) != null
                    && getItemAt(currentIndex).actionLabel != null) {
                leftLabel = getItemAt(currentIndex).actionLabel;
            } else if (menuItems.size() == 1) {
                leftLabel = (String) menuItems.elementAt(0);
            } else if (menuItems.size() > 1) {
                leftLabel = "Menu";
            }
        }
        drawSoftKeys(g, leftLabel, rightLabel, showFooter);
    }

    /**
     * Draws in absolute coordinates, so it first removes any translation. Rows start one font
     * height plus 4 below menuY, and handlePointer hit-tests the same row positions.
     */
    private void paintPopupMenu(final Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(Theme.MENU_BORDER);
        g.drawRoundRect(menuX - 2, menuY - 2, menuWidth + 3,
                menuHeight + 3, 2, 2);
        g.setColor(Theme.MENU_BORDER_LIGHT);
        g.drawRoundRect(menuX - 1, menuY - 1, menuWidth + 1,
                menuHeight + 1, 2, 2);
        g.setColor(0xffffff);
        g.fillRect(menuX, menuY, menuWidth, menuHeight);
        // On the first paint after openMenuAt, the window is sized. For example, 12 commands with
        // 10 rows available gives rows 0 to 9.
        if (lastVisible == 0) {
            if (menuItems.size() <= maxVisibleItems) {
                lastVisible = menuItems.size();
            } else {
                lastVisible = maxVisibleItems;
            }
        }
        g.setColor(0);
        g.setFont(Theme.MENU_TITLE_FONT);
        // The popup title comes from the current item's label, then its caption, then the screen
        // title, followed by a colon.
        if (getCurrentItem() == null) {
            g.drawString(title + ":", menuX, menuY, 0);
        } else if (getCurrentItem().label != null) {
            g.drawString(getCurrentItem().label + ":", menuX, menuY, 0);
        } else if (getCurrentItem().caption != null) {
            g.drawString(getCurrentItem().caption + ":", menuX, menuY, 0);
        } else {
            g.drawString(title + ":", menuX, menuY, 0);
        }
        g.setFont(menuFont);
        int i = 0;
        // i counts rows from the top of the window, while u indexes menuItems.
        for (int u = firstVisible; u < lastVisible; u++) {
            final int y = menuY + (menuFont.getHeight() + 4)
                    + (i * menuFont.getHeight());
            final String s = (String) menuItems.elementAt(u);
            if (selectedIndex == u) {
                g.setColor(3355443);
                g.fillRect(menuX, y, menuWidth, menuFont.getHeight());

                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            g.drawString(s, menuTextX, y, g.HCENTER | g.TOP);
            i++;
        }
        g.setColor(3355443);
        // Arrows show that more commands lie above or below the window.
        if (firstVisible != 0) {
            final int y = (menuY) + menuFont.getHeight();
            TextUtil.fillTriangleBottom(g, menuTextX - 4, menuTextX + 4, y, 4);
        }
        if (lastVisible < menuItems.size()) {
            final int y = ((menuY) + menuHeight) - 4;
            TextUtil.fillTriangleTop(g, menuTextX - 4, menuTextX + 4, y, 4);
        }
    }

    public void openMenu() {
        openMenuAt(0);
    }

    /**
     * Does nothing without commands. The initial selection is stored as given, and the window is
     * computed on the next paint.
     */
    public void openMenuAt(final int initialSelection) {
        if (menuItems == null || menuItems.size() < 1) {
            return;
        }
        menuOpen = true;
        selectedIndex = initialSelection;
        firstVisible = 0;
        lastVisible = 0;
        repaint();
    }

    /**
     * Slides the window down one row when the selection passes its end. For example, with window
     * 0..10 and selection 9, the next step gives selection 10 and window 1..11. From the last
     * command it wraps to the top and resets the window.
     */
    protected void selectNext() {
        if ((selectedIndex + 1) < menuItems.size()) {
            selectedIndex++;
            if (selectedIndex >= lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        } else {
            lastVisible = 0;
            firstVisible = 0;
            selectedIndex = 0;
        }
        repaint();
    }

    /**
     * Slides the window up when the selection passes its start. From the first command it wraps to
     * the last and keeps the window size. With window 0..10 and 12 commands, the result is window
     * 2..12 and selection 11.
     */
    protected void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        } else {
            final int visibleItemCount = lastVisible - firstVisible;
            lastVisible = menuItems.size();
            selectedIndex = menuItems.size() - 1;
            firstVisible = Math.max(lastVisible - visibleItemCount, 0);
        }
        repaint();
    }

    public Item getCurrentItem() {

        return getItemAt(currentIndex);
    }

    /**
     * Returns null for any index outside the list rather than throwing.
     */
    public Item getItemAt(final int index) {

        if (index < 0) {
            return null;
        }
        if (index >= entries.size()) {

            return null;
        }
        return getEntryAt(index).item;
    }

    /**
     * Has no bounds check, so a bad index throws from Vector.elementAt.
     */
    protected ItemEntry getEntryAt(final int index) {

        return ((ItemEntry) entries.elementAt(index));
    }

    /**
     * The thumb length is the visible share of the total, scaled to maxScroll. For example,
     * visible 200 and total 500 give 40%, so the thumb is 80 pixels. A share of 100% or more sets
     * it to 0, meaning no scroll bar.
     */
    protected void recalcScroll() {

        if (totalHeight == 0) {
            return;
        }
        scrollSpace = ((getContentBottom() - getContentTop()) * 100 /
                totalHeight);
        if (scrollSpace >= 100) {
            scrollSpace = 0;
        }

        scrollSpace = (scrollSpace * maxScroll) / 100;
    }

    /**
     * Places the thumb by the entry's unscrolled distance below the content top as a share of the
     * total, scaled to the free track. For example, distance 250 of 500 gives 50%, and track
     * 200-80 gives an offset of 60.
     */
    protected void updateScrollFor(final ItemEntry e) {

        swipeOffset = ((e.baseTop - titleHeight - scrollBase) *
                100 / totalHeight);
        swipeOffset = ((swipeOffset * (maxScroll - scrollSpace)) /
                100);
    }

    /**
     * A tap on another item selects it. A tap on the selected item acts as the left soft key.
     */
    protected void onItemTapped(final Item item, final int x, final int y) {
        if (indexOfItem(item) != currentIndex) {
            scrollToItem(item);
        } else {
            onKey(GameScreen.softKeyLeft, 0);
        }
    }

    /**
     * x and y are screen coordinates. With the popup closed, entries are hit-tested in list order
     * using the selected height for the current entry, and the first match gets item-relative
     * coordinates.
     */
    private void handlePointer(final int x, final int y) {
        if (!menuOpen) {
            for (int i = 0; i < entries.size(); i++) {
                final ItemEntry e = (ItemEntry) entries.elementAt(i);
                final int top = e.top;
                final int bottom;
                if (i == currentIndex) {
                    bottom = top + e.item.getSelectedHeight();
                } else {
                    bottom = top + e.item.getHeight();
                }
                if (y >= e.top && y <= bottom) {
                    onItemTapped(e.item, x - e.indent, y - e.top);
                    return;
                }
            }
        } else {
            // Only the visible window is hit-tested, at the rows paintPopupMenu draws.
            for (int i = firstVisible; i < lastVisible; i++) {
                final int top = menuY + (menuFont.getHeight() + 4)
                        + ((i - firstVisible) * menuFont.getHeight());
                final int bottom = top + menuFont.getHeight();
                if (y >= top && y < bottom) {
                    // a second tap on the highlighted entry selects it
                    if (selectedIndex == i) {
                        menuOpen = false;
                        // The popup is closed before the listener runs, so the listener sees it
                        // closed.
                        listener.onSelect((String) menuItems.elementAt(i));
                        return;
                    }
                    selectedIndex = i;
                    repaint();
                }
            }
        }
    }

    /**
     * Movement of at most 15 pixels on both axes counts as a tap at the end point.
     */
    public void handleDrag(final int startX, final int startY,
                           final int endX, final int endY) {
        final int deltaX = endX - startX;
        final int deltaY = endY - startY;
        if (Math.abs(deltaX) <= 15 && Math.abs(deltaY) <= 15) {
            handleTap(endX, endY);
        } else {
            handleSwipe(getSwipeDirection(deltaX, deltaY));
        }
    }

    // 0 = left, 1 = right, 2 = down, 3 = up, -1 = none
    protected static int getSwipeDirection(final int deltaX, final int deltaY) {
        int direction;
        // Horizontal wins only when strictly larger. For example, dx -20 and dy 20 is a tie, so
        // the result is 2 (down).
        if (deltaX < 0 && Math.abs(deltaX) > Math.abs(deltaY)) {
            direction = 0;
        } else if (deltaX > 0 && Math.abs(deltaX) > Math.abs(deltaY)) {
            direction = 1;
        } else if (deltaY < 0) {
            direction = 3;
        } else if (deltaY > 0) {
            direction = 2;
        } else {
            direction = -1;
        }
        return direction;
    }

    /**
     * Content follows the finger: a downward swipe moves the selection up. A right swipe triggers
     * the right soft key, a left swipe triggers FIRE, and -1 is ignored.
     */
    protected void handleSwipe(final int direction) {
        switch (direction) {
            case 2:
                if (fullScroll) {
                    moveSelection(-5);
                } else {
                    onKey(0, Canvas.UP);
                }
                break;
            case 3:
                if (fullScroll) {
                    moveSelection(5);
                } else {
                    onKey(0, Canvas.DOWN);
                }
                break;
            case 1:
                onKey(GameScreen.softKeyRight, 0);
                break;
            case 0:
                onKey(0, Canvas.FIRE);
                break;
        }
    }

    /**
     * Taps on the soft key bar split at centerX, and a tap exactly on centerX does nothing. Taps
     * on the title area are ignored.
     */
    protected void handleTap(final int x, final int y) {
        if (y >= getContentBottom()) {
            if (x < GameScreen.centerX) {
                onKey(GameScreen.softKeyLeft, 0);
            } else if (x > GameScreen.centerX) {
                onKey(GameScreen.softKeyRight, 0);
            }
        } else if (y > titleHeight) {
            handlePointer(x, y);
        }
    }

    /**
     * Only UP and DOWN repeat for list or popup navigation. Other repeats go to a KeyHandler item,
     * if there is one.
     */
    public void onKeyRepeat(final int keyCode, final int gameAction) {
        if (GameScreen.isArrowKey(keyCode, gameAction)
                && (gameAction == Canvas.DOWN || gameAction == Canvas.UP)) {
            handleGameAction(gameAction);
        } else if (getCurrentItem() instanceof KeyHandler) {
            ((KeyHandler) getCurrentItem()).onKeyRepeat(
                    keyCode, gameAction);
        }
    }

    /**
     * A KeyHandler item may consume the key first. Then come the lock rules, the '3' and '9' keys
     * that page by 5, and the MIDP game actions UP through DOWN (UP, LEFT, RIGHT, DOWN).
     * Everything else, FIRE included, goes to handleCommand.
     */
    public void onKey(final int keyCode, final int gameAction) {
        if (getCurrentItem() instanceof KeyHandler) {
            if (((KeyHandler) getCurrentItem()).onKey(keyCode, gameAction)) {
                return;
            }
        }
        // While locked, the cancel key or LEFT acts as back. Other keys are dropped unless this is a
        // MenuScreen.
        if (isLocked && (GameScreen.isCancelKey(keyCode, gameAction)
                || gameAction == Canvas.LEFT)) {
            onBack();
            return;
        } else if (isLocked && !(this instanceof MenuScreen)) {
            return;
        }
        if (keyCode == '3') {
            moveSelection(-5);
            return;
        }
        if (keyCode == '9') {
            moveSelection(5);
            return;
        }
        if (gameAction >= Canvas.UP && gameAction <= Canvas.DOWN) {
            handleGameAction(gameAction);
            return;
        }
        handleCommand(keyCode, gameAction);
    }

    /**
     * An open popup takes UP/DOWN before the list. With allowBack, LEFT acts as the right (back)
     * soft key and RIGHT as FIRE.
     */
    protected void handleGameAction(final int gameAction) {
        switch (gameAction) {
            case Canvas.UP:
                if (menuOpen) {
                    selectPrevious();
                } else if (fullScroll) {
                    selectPreviousGroup();
                } else {
                    movePrevious();
                }
                break;
            case Canvas.DOWN:
                if (menuOpen) {
                    selectNext();
                } else if (fullScroll) {
                    selectNextGroup();
                } else {
                    moveNext();
                }
                break;
            case Canvas.LEFT:
                if (allowBack) {
                    handleCommand(GameScreen.softKeyRight, 0);
                }
                break;
            case Canvas.RIGHT:
                if (allowBack) {
                    handleCommand(0, Canvas.FIRE);
                }
                break;
        }
    }

    protected void handleCommand(final int keyCode, final int gameAction) {
        if (GameScreen.isCancelKey(keyCode, gameAction)) {
            // The cancel key first closes an open popup. A backLabel other than "Back" is passed to the
            // listener as a command instead of going back.
            if (menuOpen) {
                menuOpen = false;
                repaint();
                return;
            }
            if (backLabel != null && !backLabel.equals("Back")) {
                if (listener != null) {
                    listener.onSelect(backLabel);
                }
                return;
            }
            onBack();
            return;
        }
        // One command fires directly. With several, FIRE calls onAction and another select key
        // opens the popup. While the popup is open, the highlighted command fires and the popup
        // closes. An empty list returns without repainting.
        if (GameScreen.isSelectKey(keyCode, gameAction)) {
            if (menuItems == null) {
                return;
            }
            if (menuItems.size() == 1) {
                listener.onSelect((String) menuItems.elementAt(0));
                return;
            } else if (menuItems.size() > 1) {
                if (!menuOpen) {
                    if (gameAction == Canvas.FIRE) {
                        listener.onAction();
                    } else {
                        openMenu();
                    }
                } else {
                    listener.onSelect((String) menuItems
                            .elementAt(selectedIndex));
                    menuOpen = false;
                }
            } else {
                return;
            }
            repaint();
        }
    }

    protected abstract void onBack();

    /**
     * Records the selected entry's screen y, item and index. An empty list keeps the previous
     * saved values.
     */
    public void saveSelection() {
        synchronized (lock) {
            if (entries.size() == 0) {
                return;
            }
            savedScroll = getEntryY(currentIndex);
            savedItem = getItemAt(currentIndex);
            savedIndex = currentIndex;
        }
    }

    /**
     * Prefers the saved item's current index, so a moved item stays selected. The scroll puts the
     * entry back at its saved y. For example, saved at 80 and now at 130 gives scrollBy(50), which
     * moves every entry up 50.
     */
    public void restoreSelection() {
        synchronized (lock) {
            if (entries.size() == 0) {
                return;
            }

            int select = -1;
            if (savedItem != null) {
                select = indexOfItem(savedItem);
            }
            final int number;
            if (select > -1) {
                number = select;
            } else {
                // The list may have been rebuilt shorter than the saved index.
                number = Math.min(savedIndex, entries.size() - 1);
            }
            final int y = getEntryY(number);
            scrollBy(y - savedScroll);
            selectIndex(number);
        }
    }

    /**
     * Returns -1 when no item is selectable. Like findLastSelectable, it expects every entry to
     * hold an item.
     */
    protected int findFirstSelectable() {
        for (int i = 0; i < size(); i++) {
            if (getItemAt(i).isSelectable()) {
                return i;
            }
        }
        return -1;
    }

    protected int findLastSelectable() {
        for (int i = size() - 1; i >= 0; i--) {
            if (getItemAt(i).isSelectable()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item, or to the first selectable item if there is no
     * selectable next item
     */
    protected void moveNext() {
        if (entries.size() == 0) {
            return;
        }
        final int index = findFirstSelectable();
        if (index == -1) {
            return;
        }
        if ((currentIndex + 1 == entries.size())
                || !getItemAt(currentIndex + 1).isSelectable()) {
            selectIndex(index);
            return;
        }
        if (currentIndex + 1 < entries.size()) {
            getCurrentItem().traverseOut();
            currentIndex++;
            final ItemEntry curr = (ItemEntry) entries.elementAt(currentIndex);
            curr.item.setScreen(this);
            curr.item.traverseIn();
            updateScrollFor(curr);
        }
        if (currentIndex + 1 < entries.size()) {
            scrollIntoView((ItemEntry) entries
                    .elementAt(currentIndex + 1));
        } else {
            scrollIntoView(((ItemEntry) entries.elementAt(currentIndex)));
        }
        repaint();
        saveSelection();
    }

    /**
     * Mirrors moveNext: wraps to the last selectable item when at the start or when the previous
     * item is not selectable, and keeps the entry above the new selection in view.
     */
    protected void movePrevious() {
        if (entries.size() == 0) {
            return;
        }
        final int index = findLastSelectable();
        if (index == -1) {
            return;
        }
        if ((currentIndex == 0)
                || !getItemAt(currentIndex - 1).isSelectable()) {
            selectIndex(index);
            return;
        }
        if (currentIndex > 0) {
            getCurrentItem().traverseOut();
            currentIndex--;
            final ItemEntry current = (ItemEntry) entries.elementAt(currentIndex);
            current.item.setScreen(this);
            current.item.traverseIn();
            updateScrollFor(current);
        }
        if (currentIndex > 0) {
            scrollIntoView(((ItemEntry) entries.elementAt(currentIndex - 1)));
        } else {
            scrollIntoView(((ItemEntry) entries.elementAt(currentIndex)));
        }
        repaint();
        saveSelection();
    }

    public void setListener(final SelectionHandler listener) {
        this.listener = listener;
    }

    public int size() {
        return entries.size();
    }

    protected abstract void paintScrollBar(Graphics g);

    /**
     * An item not in the list gives index -1, which selectIndex ignores.
     */
    public void scrollToItem(final Item item) {

        selectIndex(indexOfItem(item));
    }

    /**
     * Ignores indexes out of range. The old item is traversed out before the new one is traversed
     * in, then the new entry is scrolled into view and the thumb moved.
     */
    public void selectIndex(final int index) {

        if (index < 0 || entries.size() == 0) {
            return;
        }
        if (index >= entries.size()) {

            return;
        }
        final Item previous = getItemAt(currentIndex);
        if (previous != null) {
            previous.traverseOut();
        }
        currentIndex = index;
        final ItemEntry current = (ItemEntry) entries.elementAt(currentIndex);
        current.item.traverseIn();
        scrollIntoView(current);
        updateScrollFor(current);
        repaint();
    }

    /**
     * The item must be in the list, since index -1 makes elementAt throw.
     */
    public void ensureVisible(final Item item) {

        scrollIntoView((ItemEntry) entries.elementAt(indexOfItem(item)));
    }

    /**
     * If the top is above the content area, the list scrolls up to it. Otherwise, if the bottom
     * overflows, it scrolls down by the overflow. When both apply, the top wins.
     */
    public void scrollIntoView(final ItemEntry entry) {
        int yOffset;
        yOffset = getEntryOffset(entry);
        if (yOffset > 0) {
            scrollBy(-yOffset);
            return;
        }
        yOffset = getEntryBottom(entry);
        if (yOffset > 0) {
            scrollBy(yOffset);
            return;
        }
    }

    protected int getItemOffset(final int index) {
        return getEntryOffset(getEntryAt(index));
    }

    /**
     * Positive when the entry's top is above the content top. For example, titleHeight 30,
     * scrollBase 0 and top 10 give 20.
     */
    protected int getEntryOffset(final ItemEntry entry) {
        return titleHeight + scrollBase - entry.top;
    }

    protected int getItemBottom(final int index) {
        return getEntryBottom(getEntryAt(index));
    }

    /**
     * Positive when the bottom passes contentBottom minus bottomPadding, using the selected height
     * for the current entry. For example, top 280, height 30, contentBottom 300 and padding 1 give
     * 310-299=11.
     */
    protected int getEntryBottom(final ItemEntry entry) {
        int bottom = (currentIndex == indexOfItem(entry.item) ? entry.item
                .getSelectedHeight() : entry.item.getHeight());
        bottom += entry.top;
        bottom = bottom - (contentBottom - bottomPadding);
        return bottom;
    }

    /**
     * Matches by reference, not by equals, and returns -1 when absent.
     */
    protected int indexOfItem(final Item item) {

        for (int i = 0; i < entries.size(); i++) {
            if (((ItemEntry) entries.elementAt(i)).item == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The saved selection fields are kept, so restoreSelection can reapply them after the list is
     * rebuilt.
     */
    public void clear() {

        entries = new Vector();
        totalHeight = 0;
        currentIndex = 0;
    }

    public void insertItem(final Item item, final int index) {

        insertItemAt(item, index, 0, 0);
    }

    /**
     * An index past the end appends. Otherwise the new entry takes the screen position of the
     * entry now at that index, later entries are pushed down by its height plus space, and
     * currentIndex is shifted so the same item stays selected.
     */
    public void insertItemAt(final Item item, final int index, final int indent,
                             final int space) {
        synchronized (lock) {

            if (index > entries.size() - 1) {
                appendItem(item, indent, space);
                return;
            }
            final ItemEntry aboveEntry = (ItemEntry) entries.elementAt(index);
            final ItemEntry e = new ItemEntry(this);
            item.setScreen(this);
            e.item = item;
            e.indent = indent;
            entries.insertElementAt(e, index);
            totalHeight += space + e.item.getHeight();
            // At index 0 the unscrolled top is measured from the content top. Elsewhere it is
            // taken from the entry being displaced.
            if (index == 0) {
                e.baseTop = titleHeight + scrollBase + space;
            } else {
                e.baseTop = aboveEntry.baseTop + space;
            }
            // The new entry takes the old occupant's screen position. The moveEntriesDownAfter call
            // below then pushes every later entry down by its height plus space.
            e.top = aboveEntry.top;
            if (index <= currentIndex) {
                currentIndex++;
            }

            moveEntriesDownAfter(item, item.getHeight() + space);
            recalcScroll();
            final ItemEntry current = (ItemEntry) entries
                    .elementAt(currentIndex);
            // The selected entry is scrolled back into view only if the insertion pushed its
            // bottom past contentBottom.
            if (current.top + current.item.getHeight() > getContentBottom()) {
                scrollIntoView(current);
            }
        }
    }

    public void addItem(final Item item) {

        appendItem(item, 0, 0);
    }

    /**
     * Places the entry below the last one, using the last entry's selected height when that entry
     * is selected. The first entry starts at the content top and is traversed in, because
     * currentIndex 0 already points at it.
     */
    public void appendItem(final Item item, final int indent, final int space) {
        final ItemEntry e = new ItemEntry(this);
        item.setScreen(this);
        e.item = item;
        e.indent = indent;
        // Locate new insertion points
        if (entries.size() > 0) {
            final ItemEntry lastEntry = (ItemEntry) entries.lastElement();
            int height = lastEntry.item.getHeight();
            if (currentIndex == (size() - 1)) {
                height = lastEntry.item.getSelectedHeight();
            }
            e.baseTop = lastEntry.baseTop + height + space;
            e.top = lastEntry.top + height + space;
        } else {
            e.baseTop = titleHeight + scrollBase + space;
            e.top = e.baseTop;
            // savedScroll gets a starting value only if no selection has been saved yet.
            if (savedScroll == 0) {
                savedScroll = e.top;
            }
            item.traverseIn();
        }
        entries.addElement(e);
        totalHeight += space + e.item.getHeight();
        recalcScroll();
    }

    /**
     * Shifts the following entries by the difference. For example, growing from 20 to 30 passes
     * -10, which moves them down 10. Equal heights change nothing.
     */
    public void adjustItemHeight(final Item item, final int oldHeight,
                                 final int newHeight) {

        if (oldHeight == newHeight) {
            return;
        }
        moveEntriesAfter(item, oldHeight - newHeight);
        if (getCurrentItem() == item) {
            ensureVisible(item);
        }
    }

    /**
     * moveEntriesFrom subtracts its argument, so positive moves up. These wrappers negate the
     * value to move entries down.
     */
    protected final void moveEntriesDownAfter(final Item item, final int heightChange) {

        moveEntriesAfter(item, -heightChange);
    }

    protected final void moveEntriesDown(final int index, final int yChange) {

        moveEntriesFrom(index, -yChange);
    }

    protected final void moveEntriesAfter(final Item item, final int heightChange) {

        moveEntriesFrom(indexOfItem(item) + 1, heightChange);
    }

    /**
     * Shifts both the screen top and the unscrolled top of every entry from index on, so the
     * scroll thumb keeps matching positions. Zero does nothing.
     */
    protected final void moveEntriesFrom(final int index, final int heightChange) {
        if (heightChange == 0) {
            return;
        }

        for (int i = index; i < entries.size(); i++) {
            ((ItemEntry) entries.elementAt(i)).top -= heightChange;
            ((ItemEntry) entries.elementAt(i)).baseTop -= heightChange;
        }
    }

    /**
     * An item not in the list gives index -1, which removeItemAt ignores.
     */
    public final void removeItem(final Item item, final boolean focusPrevious) {

        removeItemAt(indexOfItem(item), focusPrevious);
    }

    /**
     * Indexes out of range are ignored, and removing the only entry clears the list. Later entries
     * move up by the removed item's height, using its selected height if it was selected.
     */
    protected final void removeItemAt(final int index, final boolean focusPrevious) {
        if (index >= entries.size()) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (entries.size() == 1) {
            clear();
            return;
        }
        final Item deleted = getItemAt(index);
        final int height;
        if (currentIndex == index) {
            height = deleted.getSelectedHeight();
        } else {
            height = deleted.getHeight();
        }
        entries.removeElementAt(index);
        // appendItem and insertItemAt added the unselected height.
        totalHeight -= deleted.getHeight();
        moveEntriesFrom(index, height);
        // The selection follows its item when an earlier entry goes, moves to the entry before
        // when the selected one goes and focusPrevious is set, and is clamped if the last entry
        // was removed.
        if (currentIndex > index || (focusPrevious && currentIndex == index)) {
            currentIndex--;
        }
        if (currentIndex > size() - 1) {
            currentIndex = size() - 1;
        } else if (currentIndex < 0) {
            currentIndex = 0;
        }
        getCurrentItem().traverseIn();
        // Scroll down if possible
        final ItemEntry first = (ItemEntry) entries.elementAt(0);
        final ItemEntry last = (ItemEntry) entries
                .elementAt(size() - 1);
        // If content is scrolled up (offset < 0) and a gap opened at the bottom, the list scrolls
        // back by the smaller amount. For example, offset -40 and gap 25 give scrollBy(-25).
        final int offset = first.top - (titleHeight + scrollBase);
        int extra = contentBottom - bottomPadding
                - (last.top + last.item.getHeight());
        if (extra > 0 && offset < 0) {
            scrollBy(-Math.min(Math.abs(offset), Math.abs(extra)));
        }
        recalcScroll();
    }

    /**
     * The current item's own command list takes precedence over the screen's commands. If neither
     * exists, menuItems stays null.
     */
    protected void refreshMenuItems() {

        // initialize the menu for this screen
        menuItems = null;
        final Item item = getCurrentItem();
        // If this item has a menu, then use it.
        if (item == null || item.entries == null) {
            // otherwise use the commands of this screen
            if (menuEntries != null) {
                menuItems = menuEntries;
            }
        } else {
            menuItems = item.entries;
        }
    }

    /**
     * Positive values move content up. Only the screen top changes, and baseTop stays the
     * unscrolled reference.
     */
    protected void scrollBy(final int yChange) {

        for (int i = 0; i < entries.size(); i++) {
            ((ItemEntry) entries.elementAt(i)).top -= yChange;
        }
    }

    /**
     * Skips entries wholly outside titleHeight..contentBottom, judged by unselected height. Each
     * painted item gets a Graphics translated to its indent and top. A width of -1 means the
     * screen's item width, and a height of -1 is passed as screenHeight.
     */
    protected void paintItems(final Graphics g) {

        for (int i = 0; i < entries.size(); i++) {
            final ItemEntry e = (ItemEntry) entries.elementAt(i);
            e.item.setScreen(this);
            if (e.top + e.item.getHeight() > titleHeight
                    && e.top < contentBottom) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.translate(borderWidth + e.indent, e.top);
                final int width;
                if (e.item.getWidth() == -1) {
                    width = getItemWidth();
                } else {
                    width = e.item.getWidth();
                }
                final int w = width - e.indent;
                final int h;
                if (i == currentIndex) {
                    h = e.item.getSelectedHeight();
                } else {
                    h = e.item.getHeight();
                }

                e.item.paint(g, w, h == -1 ? screenHeight : h, (i == currentIndex));
            }
        }
    }

    /**
     * Uses the narrower width exactly when paint shows the scroll bar, leaving room for it on the
     * right.
     */
    protected int getItemWidth() {
        // narrower width while the content does not fit on the screen
        final int width;
        // The same condition that gates paintScrollBar in paint also narrows the items.
        if (size() > 0 && scrollSpace > 0) {
            width = screenWidth;
        } else {
            width = contentWidth;
        }
        return width;
    }

    protected abstract void paintBackground(Graphics g);

    /**
     * Painting order sets the stacking: background, items, then the popup over them, the title
     * over items scrolled under it, the scroll bar, and the soft keys with the origin at
     * contentBottom. Each step resets the translation because the helpers translate.
     */
    protected void paint(final Graphics g) {
        synchronized (lock) {

            // refresh the menu items
            refreshMenuItems();
            // paint background
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            paintBackground(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            paintItems(g);
            // paint popup menu (if open)
            if (menuOpen && !(this instanceof MenuScreen)) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                paintPopupMenu(g);
            }
            if (title != null) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                paintTitle(g);
            }
            // only when the content does not fit on the screen
            if (!isLocked && size() > 0 && scrollSpace > 0) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                paintScrollBar(g);
            }
            // soft keys are painted last
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate(0, getContentBottom());
            paintSoftKeys(g);
        }
    }

    /**
     * Reattaches every item to this screen when it becomes visible.
     */
    public void showNotify() {

        for (int i = 0; i < size(); i++) {
            getItemAt(i).setScreen(this);
        }
    }

    protected void paintLoading(final Graphics g) {
        g.setFont(Theme.DEFAULT_FONT);
        g.setColor(0);
        g.drawString("Loading...", GameScreen.centerX, GameScreen.centerY, g.HCENTER
                | g.TOP);
    }

    /**
     * Current screen y of the entry, including scrolling.
     */
    private int getEntryY(final int index) {

        return ((ItemEntry) entries.elementAt(index)).top;
    }

    public boolean isShown() {
        return GameScreen.isCurrentScene(this);
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Requests a repaint only while this screen is the current scene.
     */
    public void repaint() {
        if (isShown()) {
            Main.gameScreen.requestRepaint();
        }
    }

    /**
     * Pages by delta and clamps to the list. For example, from 2 with delta -5 the target is 0,
     * and from 7 with delta 5 in a 10-item list it is 9. Selectability is not checked.
     */
    protected void moveSelection(int delta) {
        if (fullScroll) {
            if (delta > 0) {
                selectNextGroup();
            } else {
                selectPreviousGroup();
            }
            // The group step already moved one entry toward delta.
            delta += (delta > 0) ? -1 : 1;
        }
        int index = currentIndex + delta;
        if (index >= size()) {
            index = size() - 1;
        } else if (index < 0) {
            index = 0;
        }
        selectIndex(index);
    }

    /**
     * Selects the next selectable item. A non-selectable entry whose bottom passes the visible
     * area is selected itself, after the selectable entry following it is scrolled into view, so
     * tall headings can be read. If nothing is found, the last entry is selected.
     */
    protected void selectNextGroup() {
        int i = currentIndex + 1;
        while (i < size()) {
            if (getItemAt(i).isSelectable()) {
                selectIndex(i);
                return;
            } else {
                //the next item in the list is not selectable
                if (!getItemAt(i).isSelectable()
                        && getItemBottom(i) > 0) {
                    final Item next = getItemAt(i + 1);
                    if (next != null && next.isSelectable()) {
                        ensureVisible(next);
                    }
                    selectIndex(i);
                    return;
                }
            }
            i++;
        }
        selectIndex(size() - 1);
    }

    /**
     * Mirror of selectNextGroup going up. A non-selectable entry whose top lies above the content
     * area stops the walk. If nothing is found, the first entry is selected.
     */
    protected void selectPreviousGroup() {
        int i = currentIndex - 1;
        while (i >= 0) {
            if (getItemAt(i).isSelectable()) {
                selectIndex(i);
                return;
            } else {
                //the previous item in the list is not selectable
                if (!getItemAt(i).isSelectable()
                        && getItemOffset(i) > 0) {
                    final Item next = getItemAt(i - 1);
                    if (next != null && next.isSelectable()) {
                        ensureVisible(next);
                    }
                    selectIndex(i);
                    return;
                }
            }
            i--;
        }
        selectIndex(0);
    }
}
