/*
 * Republishes the Theme title, small and body fonts as static constants.
 */
import javax.microedition.lcdui.Font;

public class Fonts {
    public static final Font titleFont = Theme.titleFont;
    public static final Font smallFont = Theme.smallFont;
    public static final Font bodyFont = Theme.bodyFont;
}
