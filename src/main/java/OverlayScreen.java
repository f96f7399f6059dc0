import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OverlayScreen extends MenuScreen2 {

	// ----------------------------------------------------------------------
	// The tab area and popup (or dialog) functions are static members so that
	// they can be used by any subclass.

	static {
		// Runs once when the class loads, before any overlay screen is built.
		MenuScreen2.scrollBase = 0;
	}

	// properties
	protected static boolean forceRedraw = false;

	private static boolean hintVisible = false;
	private static Image hintImage = null;

	/**
	 * The 2 px padding above and below is shared by the popup height and the button rows.
	 */
	private static final int rowHeight = 2 + Fonts.bodyFont.getHeight() + 2;

	// popup
	protected static boolean popupVisible = false;

	private static byte popupType;

	private static int popupWidth = 0;
	private static int popupHeight = 0;
	private static String popupTitle;
	private static String[] popupLines;
	private static DialogActions popupListener;
	private static byte popupSelection;

	private static int buttonTop;
	private static int leftButtonLeft;
	private static int leftButtonRight;
	private static int rightButtonLeft;
	private static int rightButtonRight;

	protected static boolean menuActive = false;

	/**
	 * Reset screen list.
	 * 
	 * @param lap
	 */
	private static void resetRecent(final OverlayScreen lap) {
		synchronized (recentScreens) {
			recentScreens.removeAllElements();
			recentScreens.addElement(lap);
		}
	}

	/**
	 * Update the screen stack.
	 * 
	 * @param lap
	 */
	private static void touchRecent(final OverlayScreen lap) {
		if (lap.excludeFromRecent)
			return;

		synchronized (recentScreens) {
			// Removing before adding moves a screen that is already listed to the top instead of
			// listing it twice.
			recentScreens.removeElement(lap);
			recentScreens.addElement(lap);
			// Index 0 is the root set by resetRecent, so the cap drops the oldest entry above the
			// root. Adding a fifth screen to A,B,C,D gives A,C,D,E.
			if (recentScreens.size() > 4)
				recentScreens.removeElementAt(1);
		}
	}

	/**
	 * Add a simple text item to the given screen and repaint it.
	 * 
	 * @param lap
	 * @param s
	 */
	protected static void showMessage(OverlayScreen lap, final String s) {
		lap.addItem(new TextPanel(s));
		lap.repaint();
	}

	private static OverlayScreen popRecent() {
		synchronized (recentScreens) {
			if (recentScreens.size() == 0)
				return null;

			// A lone entry is returned but never removed, so the bottom screen always stays in the
			// list and going back from it returns that same screen.
			if (recentScreens.size() == 1)
				return (OverlayScreen) recentScreens.elementAt(0);

			// ---- Remove the current
			OverlayScreen lap = (OverlayScreen) recentScreens.lastElement();
			recentScreens.removeElementAt(recentScreens.size() - 1);
			return lap;
		}
	}

	/**
	 * Compute the title and tab bar sizes.
	 */
	protected static void layout(int left, int right, int top) {
		// ---- Calculate the tab bar height
		if (GameScreen.isTouchScreen())
			tabFont = Theme.touchTabFont;

		else
			tabFont = Theme.keyTabFont;

		// The tab font gets 2 px of padding above and below.
		tabHeight = 2 + tabFont.getHeight() + 2;
		tabBarHeight = Theme.headerFont.getHeight() + 0 + tabHeight;

		if (ImageBank.titleLogo != null) {
			final int logoHeight = 2 + ImageBank.titleLogo.getHeight() + 2;
			// A logo taller than the header and tabs makes the bar grow to fit it, including 2 px
			// above and below.
			if (logoHeight > tabBarHeight)
				tabBarHeight = logoHeight;
		}

		// ---- Title bar height
		plainTitleBarHeight = Theme.headerFont.getHeight();

		// The extra row holds the separator line drawn at height-1.
		plainTitleBarHeight++;
		tabBarHeight++;

		if (ImageBank.titleLogo != null) {
			// ---- Logo width
			avatarSlotWidth = 2 + ImageBank.titleLogo.getWidth() + 2;
			avatarHalfWidth = avatarSlotWidth >> 1;
			avatarCenterX = (avatarSlotWidth + GameScreen.screenWidth) / 2;
		}
	}

	private boolean tabsEnabled = false;

	public static final int maxVisibleTabs = 5;
	public static final short tabBadgeSize = (short) (((Theme.textFont.getHeight()) * 2) / 6);
	private static final Vector tabs = new Vector(4, 1);
	private static int tabsWidth = 0;
	private static short selectedTab = 0;
	private static int tabStartX;
	public static int tabBarHeight;
	public static int plainTitleBarHeight;
	private static int tabHeight;
	private static int tabTop;
	private static int tabTextY;
	private static Font tabFont;

	public static void addTab(final OverlayScreen lap) {
		// Adding the same screen twice is ignored, so the total width is not counted twice.
		if (tabs.contains(lap))
			return;
		tabs.addElement(lap);
		// Each tab adds its title width plus 6 px of padding. The strip is re-centered, so with
		// tabs of 40 and 60 px it starts 50 px left of centerX.
		tabsWidth += tabFont.stringWidth(lap.title) + 6;
		tabStartX = GameScreen.centerX - (tabsWidth >> 1);
		// The tabs sit on the bottom line of the bar, just above the separator at tabBarHeight-1.
		tabTop = (tabBarHeight - 1) - tabHeight;
		tabTextY = tabTop + (tabHeight >> 1) - (tabFont.getHeight() >> 1);
		lap.tabsEnabled = true;
		lap.setTitleHeight(tabBarHeight);
		lap.backLabel = null;
	}

	public static OverlayScreen getTab(final int index) {
		return ((OverlayScreen) tabs.elementAt(index));
	}

	/**
	 * 
	 * @param key
	 *          Canvas.LEFT or Canvas.RIGHT.
	 * @param slide
	 *          whether to open the tab with a slide transition.
	 */
	private static void moveTab(final int key, final boolean slide) {
		if (tabs.size() <= 1)
			return;

		if (key == Canvas.LEFT)
			selectedTab--;

		else if (key == Canvas.RIGHT)
			selectedTab++;

		else
			return;

		// The index wraps. With 3 tabs, LEFT from 0 gives 2 and RIGHT from 2 gives 0.
		if (selectedTab < 0)
			selectedTab = (short) (tabs.size() - 1);

		if (selectedTab >= tabs.size())
			selectedTab = 0;
		
		if (slide) {
			int direction = 0;
			if (key == Canvas.LEFT)
				direction = -1;
			else if (key == Canvas.RIGHT)
				direction = 1;
			getTab(selectedTab).show((byte) direction);

		} else
			getTab(selectedTab).show();
	}

	public static int getSelectedTab() {
		return selectedTab;
	}

	/**
	 * Clear all tabs without activating a new screen.
	 */
	public static void clearTabs() {
		// The screens keep their tabsEnabled flag, and tabStartX and selectedTab are left
		// unchanged.
		tabs.removeAllElements();
		tabsWidth = 0;
	}

	// properties
	protected boolean progressVisible = false;
	/**
	 * The maximum and the value are shared by all screens, while progressVisible is per screen.
	 */
	protected static int progressMax = 0;
	protected static int progressValue = 0;

	/**
	 * Start showing a progress bar.
	 * 
	 * @param max
	 *          the maximum value.
	 */
	public void startProgress(final int max) {
		progressVisible = true;
		progressValue = 0;
		OverlayScreen.progressMax = max;
		GameScreen.refreshScene();
	}

	/**
	 * Add one step to the bar.
	 */
	public void advanceProgress() {
		progressValue++;
		GameScreen.refreshScene();
	}

	/**
	 * Finish showing the progress bar.
	 */
	public void stopProgress() {
		progressVisible = false;
		GameScreen.refreshScene();
	}

	/**
	 * Show a simple information dialog. When the user clicks/fires on the OK
	 * button, the dialog is closed.
	 * 
	 * @param title
	 *          the title of the dialog.
	 * @param text
	 *          the main dialog's text.
	 */
	public static void showInfo(final String title, final String text) {
		// Type 0 gives a dark title bar. Warning, error and fatal error types get a red one. Selection
		// 1 is the confirm button.
		openPopup((byte) 0, title, text, null, (byte) 1);
	}

	/**
	 * Show a simple warning dialog. When the user clicks/fires on the OK button,
	 * the dialog is closed.
	 * 
	 * @param title
	 *          the title of the warning dialog.
	 * @param text
	 *          the main dialog's text.
	 */
	public static void showWarning(final String title, final String text) {
		openPopup((byte) 1, title, text, null, (byte) 1);
	}

	/**
	 * Show a simple error dialog. When the user clicks/fires on the OK button, the
	 * login screen is shown.
	 * 
	 * @param title
	 *          the title of the error dialog.
	 * @param text
	 *          the main dialog's text.
	 */
	public static void showError(final String title, final String text) {
		openPopup((byte) 2, title, text, null, (byte) 1);
	}

	/**
	 * Show a fatal error dialog. When the user clicks/fires on the OK
	 * button, the MIDlet exits.
	 * 
	 * @param title
	 *          the title of the dialog.
	 * @param text
	 *          the main text.
	 */
	public static void showFatalError(final String title, final String text) {
		openPopup((byte) 3, title, text, null, (byte) 1);
	}

	/**
	 * Show a double-button dialog. When the user clicks one of the buttons, the
	 * dialog is closed, and the associated listener's method is called.
	 * 
	 * @param title
	 *          the title of the dialog.
	 * @param text
	 *          the main text.
	 * @param listener
	 *          the object handling the events for each of the two buttons.
	 */
	public static void showDialog(final String title, final String text, final DialogActions listener) {
		openPopup((byte) 0, title, text, listener, (byte) 1);
	}

	/**
	 * Switch to the popup state.
	 * 
	 * @param type
	 *          the dialog type (info, warning, error or fatal error).
	 * @param title
	 *          the title of the dialog.
	 * @param text
	 *          the main text.
	 * @param listener
	 *          the object listening for events.
	 * @param defaultSelection
	 *          the button that is initially selected.
	 */
	protected static void openPopup(byte type, String title, String text,
			DialogActions listener, byte defaultSelection) {
		popupListener = listener;

		// ---- Initialize the dialog
		popupVisible = true;
		popupType = type;
		popupSelection = defaultSelection;

		// The popup is 80% of the screen width, so a 240 px screen gives 192. The text wraps 2 px
		// in from each side.
		popupWidth = (GameScreen.screenWidth * 80) / 100;

		final int left = GameScreen.centerX - (popupWidth >> 1);
		popupTitle = title;

		// ---- Calculate multiline (a '\n' starts a new line, as in the About text)
		final int textWidth = popupWidth - 4;
		popupLines = TextUtil.wrapLines(text, Fonts.smallFont, left, textWidth);

		// ---- Calculate dialog dimensions
		// title height
		popupHeight = Fonts.titleFont.getHeight();
		// margin
		popupHeight += 2;

		// ---- Text height + margin
		popupHeight += (Fonts.smallFont.getHeight() + 2)
				* popupLines.length;
		// The button row is only added when a listener exists. This must match paintPopup, which
		// only draws buttons in that case.
		if (listener != null) {
			popupHeight += 2;
			popupHeight += rowHeight;
			popupHeight += 2;
		}

		GameScreen.refreshScene();
	}

	public OverlayScreen() {
		this("", false, true);
	}

	public OverlayScreen(final String title, final boolean reverse,
			final boolean excludeFromRecent) {
		this(title, reverse, excludeFromRecent, true);
	}

	public OverlayScreen(final String title, final boolean reverse,
			final boolean excludeFromRecent, final boolean hasBack) {
		super(title);
		this.reverseTransition = reverse;
		this.excludeFromRecent = excludeFromRecent;
		this.setHasBack(hasBack);
		this.setTitleHeight(plainTitleBarHeight);
	}

	protected void setHasBack(final boolean hasBack) {
		hasBackEntry = hasBack;
		// An empty back label hides the back soft key for screens without a back entry.
		if (!hasBackEntry)
			backLabel = "";
	}

	protected void registerName(final String name) {
		screenName = name;
		screenRegistry.put(name, this);
	}

	public String getScreenName() {
		return (screenName);
	}

	public static OverlayScreen findByName(final String name) {
		return (OverlayScreen) screenRegistry.get(name);
	}

	protected SelectableListItem menu;

	public void setMenu(final SelectableListItem menu) {
		this.menu = menu;
	}

	/**
	 * See if there is any tab which contains the specified title.
	 */
	public static short indexOfTab(final String title) {
		// ---- Find the item in the tab list
		for (short i = 0; i < tabs.size(); i++) {
			if (title.equals(getTab(i).title))
				return (i);
		}
		return (-1);
	}

	protected void paintTitle(final Graphics g) {
		if (tabsEnabled)
			paintTabs(g, title);
		else
			paintTitleBar(g, title);
	}

	// Only computes layout values; nothing is drawn.
	private static void paintDefaultBar(final Graphics g, int x) {
		x += 2;
		final int y = MenuScreen2.titleBarHeight >> 1;
		final int textColor = 1;
		final int space = 4;
		final int size = GameScreen.screenWidth - x;
		final int startPos = -1;
		final int step = 8;
	}

	protected void paintSoftKeys(final Graphics g) {
		// ---- Show the menu soft keys while the menu is expanded
		if (getCurrentItem() != null && getCurrentItem() == menu && menu.isExpanded()) {
			drawSoftKeys(g, "Select", "Cancel", false);
			return;
		}
		super.paintSoftKeys(g);
	}

	public static void paintTitleBar(final Graphics g, final String title) {
		paintTitleBarWithLine(g, title, true);
	}

	public static void paintTitleBarWithLine(final Graphics g,
			final String title, final boolean lineEnabled) {
		// ---- Clear the title bar
		final int y = 0;
		g.setColor(0x333333);
		g.fillRect(0, 0, GameScreen.screenWidth, plainTitleBarHeight - 1);

		// ---- Drawing the title string
		g.setFont(Theme.headerFont);
		g.setColor(0xFFFFFF);
		g.drawString(title, GameScreen.centerX, y, Graphics.TOP
				| Graphics.HCENTER);
		if (lineEnabled) {
			TextUtil.drawGradient(g, y, plainTitleBarHeight - 1,
					GameScreen.screenWidth, 1, 0x888888, 0xFFFFFF);
		}

		paintDefaultBar(g, y);
	}

	private static void paintTabs(final Graphics g, final String title) {
		final int[] pos = new int[2];

		// ---- Clear the title bar
		g.setColor(0x333333);
		g.fillRect(0, 0, GameScreen.screenWidth, tabBarHeight - 1);

		// ---- Draw the application name and the logo
		pos[0] = 2;
		// Assumes ImageBank.titleLogo is not null whenever tabs are painted.
		final int titleX = GameScreen.centerX + ((ImageBank.titleLogo.getWidth() + 2) >> 1);

		g.setFont(Theme.headerFont);
		g.setColor(0xFFFFFF);
		g.drawString("Meetwave", titleX, pos[1], Graphics.TOP | Graphics.HCENTER);

		pos[1] += 0;
		final int space = 4;
		pos[0] = GameScreen.screenWidth - pos[0];
		g.drawImage(ImageBank.titleLogo, pos[0], pos[1], Graphics.RIGHT | Graphics.TOP);

		// ---- Draw the tab bar
		g.setColor(Theme.lineColor);
		g.drawLine(0, tabBarHeight - 1, GameScreen.screenWidth, tabBarHeight - 1);

		g.setFont(tabFont);
		pos[0] = tabStartX;

		// ---- Show tab captions
		selectedTab = indexOfTab(title);
		for (int i = 0; i < tabs.size(); i++) {
			final int tabW = tabFont.stringWidth(getTab(i).title) + 6;
			final int textX = pos[0] + (tabW >> 1);

			// ---- Highlight the selected tab
			if (i == selectedTab) {
				g.setFont(tabFont);
				g.setColor(0x4799C2);
				g.fillRect(pos[0], tabTop, tabW, tabHeight);
				g.setColor(0xFFFFFF);
			} else {
				g.setFont(tabFont);
				g.setColor(0x333333);
				g.fillRect(pos[0], tabTop, tabW, tabHeight);
				g.setColor(0xFFFFFF);
			}

			// ---- Draw the text
			g.drawString(getTab(i).title, textX, tabTextY, Graphics.TOP | Graphics.HCENTER);

			// ---- Display a badge
			if (getTab(i).hasBadge()) {
				g.setColor(0xEA6234);
				g.fillRoundRect(pos[0] + tabW - tabBadgeSize, tabTop, tabBadgeSize, tabBadgeSize, tabBadgeSize, tabBadgeSize);
			}
			pos[0] += tabW;
		}

		paintDefaultBar(g, ImageBank.titleLogo.getWidth() + 2);
	}

	public static void paintHeaderBar(final Graphics g, final int totalHeight, final String title, final String baseTitle, final Image profilePic, final String blurString) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameScreen.screenWidth, totalHeight);

		paintTitleBarWithLine(g, title, false);

		final int[] pos = new int[2];
		pos[0] = 2;
		pos[1] = plainTitleBarHeight - 1;

		// - Draw horizontal delimiter
		g.setColor(Theme.lineColor);
		g.drawLine(0, pos[1], GameScreen.screenWidth, pos[1]);

		pos[1] += 3;
		BaseItem.drawImageFrame(g, pos, false, profilePic);
		pos[0] += 4;
		pos[1] = plainTitleBarHeight - 1 + 1 + 2;
		BaseItem.drawLabelLine(g, pos, false, baseTitle, true);

		g.setFont(Theme.textFont);
		if (blurString != null) {
			g.setColor(0x888888);
			g.drawString(blurString, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
		}

		// - 1px horizontal bar for this tab
		g.setColor(Theme.lineColor);
		g.drawLine(0, totalHeight, GameScreen.screenWidth, totalHeight);
	}

	private static void dimScreen(Graphics g) {
		for (int y = 0; y < GameScreen.screenHeight; y += ImageBank.transparentImage.getHeight())
			g.drawImage(ImageBank.transparentImage, 0, y, Graphics.TOP | Graphics.LEFT);
	}

	protected void paintLoading(Graphics g) {
		g.drawImage(ImageBank.backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
		final int[] pos = new int[2];
		pos[0] = GameScreen.centerX;
		pos[1] = GameScreen.centerY + 4 + (ImageBank.backgroundImage.getHeight() >> 1);
		paintPageDots(g, pos, 3, Graphics.TOP);
		g.setFont(Theme.statusFont);
		g.setColor(0x000000);
		g.drawString("Loading...", GameScreen.centerX, GameScreen.centerY, Graphics.TOP | Graphics.HCENTER);
	}

	protected static void paintPageDots(final Graphics g, final int[] pos,
			final int percentSize, final int anchor) {
		final int width = (Math.max(GameScreen.screenWidth,
				GameScreen.screenHeight) * percentSize) / 100;
		final int backColor = 0xE2E6E9;
		final int selColor = 0x999999;

		// Four squares plus three 2 px gaps are centered on pos[0]. A 320 px side at 3% gives 9 px
		// squares, so a 42 px span shifted 21 left.
		pos[0] -= ((width * 4) + 6) >> 1;
		switch (anchor) {
		case Graphics.VCENTER:
			pos[1] -= width >> 1;
				break;

		case Graphics.BOTTOM:
			pos[1] -= width;
				break;
		}

		// repaintCounter values 0 to 3 highlight one square. Any other value highlights none.
		if (RefreshTask.repaintCounter == 0)
			g.setColor(selColor);
		else
			g.setColor(backColor);
		g.fillRect(pos[0], pos[1], width, width);
		pos[0] += width + 2;

		if (RefreshTask.repaintCounter == 1)
			g.setColor(selColor);
		else
			g.setColor(backColor);
		g.fillRect(pos[0], pos[1], width, width);
		pos[0] += width + 2;

		if (RefreshTask.repaintCounter == 2)
			g.setColor(selColor);
		else
			g.setColor(backColor);
		g.fillRect(pos[0], pos[1], width, width);
		pos[0] += width + 2;

		if (RefreshTask.repaintCounter == 3)
			g.setColor(selColor);
		else
			g.setColor(backColor);
		g.fillRect(pos[0], pos[1], width, width);
	}

	/**
	 * Paint the popup dialog over a translucent background. Dialogs other than
	 * the info type get a red title bar. When a listener is set, a pair of
	 * buttons is shown.
	 */
	public static void paintPopup(Graphics g) {
		dimScreen(g);

		// ---- Paint the background
		int x = GameScreen.centerX - (popupWidth >> 1);
		int y = GameScreen.centerY - (popupHeight >> 1);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, popupWidth, popupHeight);

		// ---- Shadow effect
		g.setColor(Theme.shadowColor);
		g.drawRect(x - 1, y - 1, popupWidth + 1, popupHeight + 1);
		g.setColor(Theme.lineColor);
		g.drawRect(x - 2, y - 2, popupWidth + 3, popupHeight + 3);

		// ---- Color depends on type
		if (popupType == 0)
			g.setColor(0x333333);
		else
			g.setColor(0xC30D10);
		g.fillRect(x, y, popupWidth, Fonts.titleFont.getHeight());

		g.setFont(Fonts.titleFont);
		g.setColor(0xFFFFFF);
		g.drawString(popupTitle, GameScreen.centerX, y, Graphics.TOP
				| Graphics.HCENTER);

		// ---- Paint title edge
		y += g.getFont().getHeight();
		g.setColor(Theme.lineColor);
		g.drawLine(x, y, x + popupWidth, y);
		x += 2;
		y += 2;

		// ---- Paint the multiline
		g.setFont(Fonts.smallFont);
		g.setColor(0x000000);
		for (int i = 0; i < popupLines.length; i++) {
			g.drawString(popupLines[i], x, y, Graphics.TOP | Graphics.LEFT);
			y += g.getFont().getHeight() + 2;
		}

		// ---- Paint the buttons
		if (popupListener == null)
			return;

		// ---- Double "yes/no" buttons
		g.setFont(Fonts.bodyFont);
		y += 2;
		buttonTop = y;

		// ---- Layout the confirm button
		final int halfW = (popupWidth - 6) >> 1;
		int maxW = Math.max(g.getFont().stringWidth(popupListener.getConfirmLabel()),
				g.getFont().stringWidth(popupListener.getCancelLabel()));
		maxW += 4;

		final int btnW = Math.min(halfW, maxW);
		x = GameScreen.centerX;
		x -= 2;
		x -= btnW;

		if (popupSelection == 1)
			g.setColor(0xB2D6E8);
		else
			g.setColor(0xFFFFFF);

		leftButtonLeft = x;
		leftButtonRight = x + btnW;
		g.fillRect(x, y, btnW, rowHeight);

		if (popupSelection == 1)
			g.setColor(0x819BA8);
		else
			g.setColor(0xCCCCCC);

		g.drawRect(x, y, btnW - 1, rowHeight - 1);
		if (popupSelection == 1)
			g.setColor(0x000000);
		else
			g.setColor(0x000000);

		g.drawString(popupListener.getConfirmLabel(), x + (btnW >> 1), y
				+ 2, Graphics.TOP | Graphics.HCENTER);

		// ---- Layout the cancel button
		x = GameScreen.centerX;
		x += 2;
		if (popupSelection == 2)
			g.setColor(0xB2D6E8);
		else
			g.setColor(0xFFFFFF);

		rightButtonLeft = x;
		rightButtonRight = x + btnW;
		g.fillRect(x, y, btnW, rowHeight);

		if (popupSelection == 2)
			g.setColor(0x819BA8);
		else
			g.setColor(0xCCCCCC);

		g.drawRect(x, y, btnW - 1, rowHeight - 1);
		if (popupSelection == 2)
			g.setColor(0x000000);
		else
			g.setColor(0x000000);

		g.drawString(popupListener.getCancelLabel(), x + (btnW >> 1), y
				+ 2, Graphics.TOP | Graphics.HCENTER);
	}

	public static void paintHintImage(Graphics g) {
		dimScreen(g);

		int x = GameScreen.centerX - (hintImage.getWidth() >> 1);
		int y = GameScreen.centerY - (hintImage.getHeight() >> 1);

		g.drawImage(hintImage, GameScreen.centerX, GameScreen.centerY,
				Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(Theme.hintOuterColor);
		g.drawRect(x, y, hintImage.getWidth() - 1, hintImage.getHeight() - 1);
		g.setColor(Theme.hintInnerColor);
		g.drawRect(x + 1, y + 1, hintImage.getWidth() - 3, hintImage.getHeight() - 3);
	}

	public static void paintProgress(Graphics g) {
		dimScreen(g);

		// progressMax must be nonzero while the bar is shown, or this division throws. With 3 of
		// 12 steps, value is 25. On a 240 px screen the fill is 240*25/100 - 4 = 56 px.
		final int value = (progressValue * 100) / progressMax;
		final int margin = 2;
		final int height = Theme.statusFont.getHeight() + (margin * 2);
		final int width = GameScreen.screenWidth;
		int[] pos = new int[2];

		pos[0] = 0;
		pos[1] = GameScreen.centerY - (height >> 1);
		g.setColor(0xFFFFFF);
		g.fillRect(pos[0], pos[1], width, height);
		g.setColor(Theme.progressColor);
		g.drawRect(pos[0], pos[1], width - 1, height - 1);

		// ---- Fill the progress
		final int usedW = Math.max(0, ((width * value) / 100) - (margin * 2));
		pos[0] += margin;
		pos[1] += margin;
		g.fillRect(pos[0], pos[1], usedW, height - margin - margin);

		// ---- Show text
		pos[0] += usedW + margin;
		g.setFont(Theme.statusFont);
		g.drawString(value + "%", pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
	}

	public static void hideMenu() {
		menuActive = false;
		GameScreen.refreshScene();
	}

	protected void paintScrollBar(Graphics g) {
		if (menuActive) {
			// Requires at least one item while menuActive, or this divides by zero. The current
			// row is dark and its two neighbours are tinted.
			final int itemHeight = maxScroll / this.size();
			int y;
			y = getContentTop();
			for (int i = 0; i < this.size(); i++) {
				if (i == currentIndex)
					g.setColor(0x333333);
				else if (i != currentIndex - 1 && i != currentIndex + 1)
					g.setColor(0xFFFFFF);
				else
					g.setColor(0xEAF8FF);
				g.fillRect(MenuScreen2.innerWidth, y, MenuScreen2.margin, itemHeight);
				g.setColor(0xCCCCCC);
				g.drawRect(MenuScreen2.innerWidth, y, MenuScreen2.margin, itemHeight);
				y += itemHeight;
			}
		}
	}

	protected int getItemWidth() {
		return MenuScreen2.contentWidth;
	}

	protected boolean isScrollable() {
		return menuActive && this.scrollSpace > 0;
	}

	// animation properties
	private static byte slideSpeed = (byte) (GameScreen.screenWidth / 8);
	private static Image oldFrame;
	private static Image newFrame;
	private boolean transitioning = false;
	private int transitionStep = 0;
	private int transitionDirection = 0;

	/**
	 * Paint this screen into a new screen-sized image, a frame of the slide transition.
	 */
	public Image snapshot() {
		// A full screen image is painted offscreen to be used as a transition frame.
		final Image pic = Image.createImage(GameScreen.screenWidth,
				GameScreen.screenHeight);
		paint(pic.getGraphics());
		return (pic);
	}

	public boolean isTransitioning() {
		return (transitioning);
	}

	/**
	 * A simple badge icon.
	 */
	protected boolean hasBadge() {
		return (false);
	}

	public void show() {
		show((byte) 0);
	}

	/**
	 * Make this screen the current scene, sliding it in from the given direction
	 * when another screen is being shown.
	 */
	public void show(final byte direction) {
		onShow();

		if (tabs.contains(this))
			resetRecent(this);

		else if (!excludeFromRecent)
			touchRecent(this);

		// ---- Use the snapshot transition only when a direction is given
		if (direction == 0 || !(GameScreen.getScene() instanceof OverlayScreen) || GameScreen.getScene() == this) {
			GameScreen.showScene(this);

		} else {
			// Both snapshots are taken before showScene, so the old frame still shows the outgoing
			// screen.
			oldFrame = ((OverlayScreen) GameScreen.getScene()).snapshot();
			newFrame = snapshot();
			transitionDirection = direction;
			transitioning = true;
			transitionStep = 0;
			GameScreen.showScene(this);
			new RepaintThread(this, this, 15).start();
		}
	}

	protected void onShow() {
	}

	private boolean excludeFromRecent;
	private boolean reverseTransition;
	private boolean hasBackEntry;
	private String screenName = "";

	protected void paintBackground(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	protected void paintText(final Graphics g, final String text) {
		if (isLocked)
			return;
		// ---- Use word-wrapping to display all text vertically and
		// horizontally centered
		paintLines(g, TextUtil.wrapLines(text, Theme.textFont, 0, GameScreen.screenWidth));
	}

	private void paintLines(final Graphics g, final String[] lines) {
		if (isLocked)
			return;

		final int[] pos = new int[2];
		pos[0] = GameScreen.centerX;
		// The block of lines is centered vertically between the content top and bottom. Three 12
		// px lines in a 0 to 300 area start at 132.
		pos[1] = ((getContentBottom() + getContentTop()) / 2) - (lines.length * Theme.textFont.getHeight() / 2);
		for (int i = 0; i < lines.length; i++) {
			g.setColor(Theme.textColor);
			g.setFont(Theme.textFont);
			g.drawString(lines[i], GameScreen.centerX, pos[1], Graphics.TOP | Graphics.HCENTER);
			pos[1] += Theme.textFont.getHeight();
		}
	}

	// events
	protected void paint(final Graphics g) {
		if (transitioning) {
			paintTransition(g);
			return;
		}

		super.paint(g);
		if (popupVisible) {
			// Super may leave a translation. Resetting it lets the overlays draw in screen
			// coordinates. Later overlays draw over earlier ones.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			paintPopup(g);
		}
		if (hintVisible) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			paintHintImage(g);
		}

		if (progressVisible) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			paintProgress(g);
		}
	}

	/**
	 * Pointer drag: shows the menu indicator.
	 */
	public void handleDrag(int x, int y, int deltaX, int deltaY) {
		menuActive = true;
		super.handleDrag(x, y, deltaX, deltaY);
	}

	protected void handleTap(int x, int y) {
		// Tab taps are checked before the popup, so touching a tab switches screens even while a
		// dialog is open.
		if (tabsEnabled && y <= getContentTop() && y >= tabTop && x >= tabStartX && x <= tabStartX + tabsWidth) {
			int tabX = tabStartX;
			final int tabY = 0;

			for (short i = 0; i < tabs.size(); i++) {
				// The tab width formula must match addTab and paintTabs, or taps will miss the
				// drawn tabs.
				final int tabW = tabX + tabFont.stringWidth(getTab(i).title) + 6;

				// ---- See if a tab is touched
				if (x >= tabX && x <= tabW) {
					selectedTab = i;
					getTab(selectedTab).show();
					return;
				}
				tabX = tabW;
			}
		}

		if (popupVisible) {
			handlePopupTap(x, y);
			return;
		}

		super.handleTap(x, y);
	}

	protected void onItemTapped(final Item item, final int x, final int y) {
		if (item instanceof SelectableListItem) {
			// If not focused, scroll to the item and exit
			if (indexOfItem(item) != currentIndex) {
				scrollToItem(item);
				return;
			}
			((SelectableListItem) item).onPointerPressed(x, y);
			return;
		}
		super.onItemTapped(item, x, y);
	}

	protected void handleSwipe(final int direction) {
		if (tabsEnabled) {
			switch (direction) {
			// Swiping left shows the tab to the right, so the content follows the finger.
			case 0: // left:
				moveTab(Canvas.RIGHT, true);
				return;
			case 1: // right
				moveTab(Canvas.LEFT, true);
				return;
			}
		}
		super.handleSwipe(direction);
	}

	public void onKey(final int keyCode, final int key) {
		// Keys are ignored during a slide. After that the popup, progress bar and hint each take
		// every key before normal handling.
		if (transitioning)
			return;

		// ---- Clear popup state
		if (popupVisible) {
			handlePopupKey(keyCode, key);
			return;
		}

		// ---- See if a progress bar is being shown
		if (progressVisible) {
			handleCommand(keyCode, key);
			return;
		}

		// ---- See if a help image is being displayed
		if (hintVisible) {
			// Any key closes the hint without further action.
			hintVisible = false;
			this.repaint();
			return;
		}

		// ---- Move between tabs
		if (tabsEnabled && (key == Canvas.LEFT || key == Canvas.RIGHT)) {
			handleGameAction(key);
			return;
		}

		// ---- Show the menu indicator
		menuActive = true;

		// ---- If "*", then disconnect
		if (keyCode == Canvas.KEY_STAR) {
			((ServerConnection2) Main.connection).disconnect(true);
			return;
		}

		// ---- "1" selects the first item when it is an image label,
		// unless the current item handles keys itself
		if (!(getCurrentItem() instanceof KeyHandler) && keyCode == Canvas.KEY_NUM1) {
			// The key is consumed even when the first item is not an image label.
			if (getItemAt(0) != null && getItemAt(0) instanceof ImageLabelItem)
				selectIndex(0);
			return;
		}

		// ---- If the item handles the keys, deliver them
		if (getCurrentItem() == null || getCurrentItem() != menu || !menu.handlesKeys()) {
			super.onKey(keyCode, key);
			return;
		}

		// ---- Forward keys to the selected item
		if (keyCode == GameScreen.softKeyRight || keyCode == GameScreen.softKeyBack || keyCode == Canvas.KEY_POUND) {
			menu.onBack();
			this.repaint();

		} else if (keyCode == GameScreen.softKeyLeft || keyCode == Canvas.KEY_STAR) {
			menu.onSelectKey();
			this.repaint();

		} else {
			switch (key) {
			case Canvas.FIRE:
				menu.activate();
				this.repaint();
					break;

				default:
					menu.onKeyPressed(key);
					this.repaint();
					break;
			}
		}
	}

	protected void handleGameAction(int key) {
		if (tabsEnabled && (key == Canvas.LEFT || key == Canvas.RIGHT)) {
			// Keys switch tabs with no slide, since show() uses direction 0.
			moveTab(key, false);
			return;
		}
		super.handleGameAction(key);
	}

	private final void handlePopupTap(final int x, final int y) {
		if (popupListener == null) {
			// Without a listener there are no buttons, so a tap anywhere acts like the fire key
			// and closes the dialog.
			handlePopupKey(GameScreen.softKeyLeft, Canvas.FIRE);
			return;
		}

		// Button bounds and buttonTop are only set by paintPopup, so taps are matched against the
		// last painted layout.
		if (y < buttonTop || y > buttonTop + rowHeight)
			return;

		if (x >= leftButtonLeft && x <= leftButtonRight) {
			if (popupSelection == 1)
				// Fire event
				handlePopupKey(GameScreen.softKeyLeft, Canvas.FIRE);

			else {
				// Select the button and refresh the screen.
				popupSelection = 1;
				this.repaint();
			}
			return;
		}

		if (x >= rightButtonLeft && x <= rightButtonRight) {
			if (popupSelection == 2)
				// Fire event
				handlePopupKey(GameScreen.softKeyLeft, Canvas.FIRE);

			else {
				// Select the button and refresh the screen.
				popupSelection = 2;
				this.repaint();
			}
		}
	}

	/**
	 * Handle a confirmation selection.
	 */
	protected void handlePopupKey(final int keyCode, final int key) {
		if (!popupVisible)
			return;

		// ---- Check if we have listener buttons
		if (popupListener != null) {
			if (key == Canvas.LEFT)
				popupSelection = 1;

			else if (key == Canvas.RIGHT)
				popupSelection = 2;

			else if (GameScreen.isSelectKey(keyCode, key)) {
				// ---- Firing always closes the dialog
				popupVisible = false;
				// popupVisible is cleared before the listener runs, so a listener that opens a new
				// popup through openPopup keeps it visible.
				switch (popupSelection) {
				case 1:
					// Make sure the dialog is already hidden when calling this method
					popupListener.onConfirm();
					break;

				case 2:
					// Make sure the dialog is already hidden when calling this method
					popupListener.onCancel();
					break;
				}
			}

			// ---- Check for specific events
		} else if (GameScreen.isSelectKey(keyCode, key)) {
			// ---- Firing always closes the dialog
			popupVisible = false;
			switch (popupType) {
			case 2:
				// ---- Go to the login screen
				LoginScreen.getInstance().show();
				break;

			case 3:
				// ---- Quit the application
				Main.midlet.shutdown();
				// Returns before the repaint because the application is shutting down.
				return;
			}
		}
		this.repaint();
	}

	/**
	 * 
	 * @param g
	 */
	protected void paintTransition(final Graphics g) {
		transitionStep++;
		// At step 8 the final frame is drawn, the snapshots are released, and one more repaint
		// shows the live screen.
		if (transitionStep == 8) {
			g.drawImage(newFrame, 0, 0, Graphics.TOP | Graphics.LEFT);
			transitioning = false;
			oldFrame = null;
			newFrame = null;
			this.repaint();
			return;
		}

		int dir = 0;
		if (transitionDirection == 1)
			dir = 1;
		else if (transitionDirection == -1)
			dir = -1;

		// slideSpeed is screenWidth/8, so eight steps move one full width. On a 240 px screen step
		// 4 gives offset 120, with the old frame at -120 and the new one at 120.
		final int offset = slideSpeed * transitionStep * (dir);
		g.drawImage(oldFrame, -offset, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(newFrame, (dir * GameScreen.screenWidth) - offset, 0,
				Graphics.TOP | Graphics.LEFT);
	}

	// Recently shown screens, used when going back.
	private static final Vector recentScreens = new Vector(4);

	// ----------------------------------------------------------------------
	protected void paintItems(final Graphics g) {
		// ---- show loading label if locked and target is not a MenuScreen
		if (isLocked && !(this instanceof MenuScreen)) {
			// The translation is reset so the loading view is centered on the screen, not in the
			// scrolled content.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			paintLoading(g);
			return;
		}
		super.paintItems(g);
	}

	public void showNotify() {
		super.showNotify();
	}

	protected void onBack() {
		// ---- Only screens with a back entry go back
		if (!hasBackEntry)
			return;

		// ---- Otherwise, go back
		if (!excludeFromRecent)
			popRecent();
		// When this screen is on the recent list, the first popRecent removes it from the top, so
		// this one returns the screen below it. That screen is also removed here, and show puts
		// it back on top through touchRecent, or rebuilds the list if it is a tab.
		final OverlayScreen lap = popRecent();
		if (lap == null)
			return;
		if (reverseTransition)
			lap.show((byte) -1);
		else
			lap.show((byte) 0);
	}

	// ----------------------------------------------------------------------
	public static int avatarSlotWidth;
	public static int avatarHalfWidth;
	public static int avatarCenterX;
	private static ValueUniqueTable screenRegistry = new ValueUniqueTable();

}
