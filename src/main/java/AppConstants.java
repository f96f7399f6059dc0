/*
 * Holds static constants and shared state: menu commands, font size and color tables, name tables
 * for weekdays and months, and emoticon codes. It also holds three shared Vectors, the colorValues
 * array and the draftText string, which are not final, so any code can change them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class AppConstants {

    public static final String[] loadingDots = {".", "..", "..."};
    public static final Character letterS = new Character('S');
    public static final Character letterU = new Character('U');
    public static final Character letterB = new Character('B');
    public static final Character letterA = new Character('A');
    public static Vector pendingItems = new Vector();
    public static Vector pendingPhotos = new Vector();
    public static Vector pendingMessages = new Vector();
    public static final String[] weekdayNames = {"Sun", "Mon", "Tue", "Wed",
        "Thur", "Fri", "Sat"};
    public static final String[] sizeNames = {"Small", "Medium", "Large"};
    /**
     * Parallel to sizeNames by index, e.g. index 1 pairs "Medium" with Font.SIZE_MEDIUM.
     */
    public static final int[] sizeValues = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    public static final String[] colorNames = {"Default", "Red", "Green",
        "Blue", "Pink", "Maroon", "Yellow", "Purple", "Orange"};
    /**
     * Index i pairs with colorNames[i], e.g. index 1 "Red" with 0xff0000 and index 0 "Default"
     * with 0; the array is not final, so its reference and entries can be replaced.
     */
    public static int[] colorValues = {0, 0xff0000, 0xb800, 0xff,
        0xff00ff, 0xa50000, 0xb5a200, 0xca00dc, 0xd78300, 0x999999};
    /**
     * The property is read once, when the class is initialized; if the platform does not define
     * it, getProperty returns null and the line reads "Photo Capture: null".
     */
    public static final String[] aboutLines = {"",
        "Photo Capture: " + System.getProperty("supports.video.capture")};
    public static final String[] monthNames = {"January", "February",
        "March", "April", "May", "June", "July", "August", "September",
        "October", "November", "December"};
    public static final String[] emoticonCodes = {":-)", ":-(", ":-P", ":-D",
        ";-)", ":-e", "}:>", "8-)", ":-}", ":-|", ":-O", ":-S", "(A)", ":-$",
        ":-Z", "(C)", "(F)", "(G)", "(H)", "(X)", "(W)", "(M)", "(!)", "(i)",
        "(E)", "(*)", ":'(", "(B)"};
    public static String draftText = "";

    /**
     * BACK and OK are MIDP command types; within one type a lower priority number ranks higher, so
     * Send and Done (0) rank ahead of Emoticons through Rainbow Word (1 to 5).
     */
    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    public static final Command sendCommand = new Command("Send", Command.OK, 0);
    public static final Command emoticonsCommand = new Command("Emoticons", Command.OK, 1);
    public static final Command underlineCommand = new Command("Underline Word", Command.OK, 2);
    public static final Command italicsCommand = new Command("Italics Word", Command.OK, 3);
    public static final Command boldCommand = new Command("Bold Word", Command.OK, 4);
    public static final Command rainbowCommand = new Command("Rainbow Word", Command.OK, 5);
    public static final Command doneCommand = new Command("Done", Command.OK, 0);
}
