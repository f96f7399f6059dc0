import javax.microedition.lcdui.Font;

/**
 * Fonts and colours shared by all screens and rows.
 *
 * The fonts are set when the class initialises, because the first screens are laid out before
 * Main calls initialize(). Several classes copy fonts into their own static final fields (Fonts,
 * MenuScreen2.menuFont and others); those copies keep the values from that first time.
 */
public class Theme {

    // text of list rows
    public static Font bodyFont;
    public static Font textFont;
    public static Font smallFont;
    // bold names and titles
    public static Font titleFont;
    public static Font boldFont;
    public static Font labelFont;
    // title and tab bars of the overlay screens
    public static Font headerFont;
    public static Font touchTabFont;
    public static Font keyTabFont;
    public static Font statusFont;
    public static Font largeFont;
    // text typed by the user
    public static Font inputFont;
    public static Font font;
    // DropdownMenu: selected and unselected entries
    public static Font menuFont;
    public static Font inactiveFont;
    public static Font linkFont;
    public static Font captionFont;
    public static Font softKeyFont;

    // MenuScreen2: title bar, popup and soft key bar
    public static Font TITLE_FONT;
    public static Font DEFAULT_FONT;
    public static Font MENU_TITLE_FONT;
    public static Font SOFTKEY_FONT;

    // text on white rows
    public static final int textColor = 0x333333;
    // text on a focused row, whose background is 0xB2D6E8
    public static final int highlightColor = 0x000000;
    public static final int selectedTextColor = 0x000000;
    public static final int focusedTextColor = 0x000000;
    public static final int mutedColor = 0x888888;
    // inner button border and disabled text
    public static final int secondaryColor = 0xCCCCCC;
    // outer button border, image frame and check box
    public static final int borderColor = 0x999999;
    // separators of the title and tab bars, popup border
    public static final int lineColor = 0x888888;
    public static final int shadowColor = 0xCCCCCC;
    public static final int progressColor = 0x4799C2;
    public static final int hintOuterColor = 0x999999;
    public static final int hintInnerColor = 0xFFFFFF;
    // unselected DropdownMenu entries; the selected one is 0x4799C2
    public static final int menuTextColor = 0x333333;

    // MenuScreen2 popup: white, selected row 0x333333
    public static final int MENU_BORDER = 0x333333;
    public static final int MENU_BORDER_LIGHT = 0x999999;
    // soft key bar: dark like the 0x333333 title bar, white labels
    public static final int SOFTKEY_GRADIENT_START = 0x666666;
    public static final int SOFTKEY_GRADIENT_END = 0x444444;
    public static final int SOFTKEY_FOOTER_START = 0x333333;
    public static final int SOFTKEY_FOOTER_END = 0x222222;
    public static final int SOFTKEY_DIVIDER = 0x111111;
    public static final int SOFTKEY_TEXT_COLOR = 0xFFFFFF;

    static {
        initialize();
    }

    /**
     * Fetches every font from the device. The same face, style and size always give the same
     * font, so calling this again (Main does, twice) changes nothing.
     */
    public static void initialize() {
        Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font header = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        bodyFont = plain;
        textFont = plain;
        smallFont = plain;
        statusFont = plain;
        inputFont = plain;
        font = plain;
        inactiveFont = plain;
        linkFont = plain;
        captionFont = plain;

        titleFont = bold;
        boldFont = bold;
        keyTabFont = bold;
        menuFont = bold;
        softKeyFont = bold;
        MENU_TITLE_FONT = bold;
        SOFTKEY_FONT = bold;

        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        headerFont = header;
        touchTabFont = header;
        TITLE_FONT = header;
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        DEFAULT_FONT = Font.getDefaultFont();
    }
}
