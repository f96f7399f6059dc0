/*
 * Static helpers shared by the UI. They split and wrap text to a font and width, test and edit
 * small strings, format timestamps as absolute or relative text, and draw buttons, gradients and
 * triangles on a Graphics. The wrapping methods build on splitByChar and measure each word and
 * character with the given font. The two date formatters share a cached end-of-yesterday time from
 * getYesterdayEnd. drawGradient keeps its working colours in three static arrays, so calls to it
 * must not overlap.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    private static int[] startColor = new int[3];
    private static int[] endColor = new int[3];
    private static int[] colorStep = new int[3];
    private static long yesterdayEnd = -1;
    private static final String[] monthNames = new String[] {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    
    public static int getDefaultMode()
      {
        return 1;
      }

    /**
     * "640x480" gives {640, 480}; if either part is not a number, both become 0.
     */
    public static int[] parseSize(String size) {
        int[] result = new int[2];
        String[] parts = splitByChar(size, 'x');
        try {
            result[0] = Integer.parseInt(parts[0]);
            result[1] = Integer.parseInt(parts[1]);
        } catch(NumberFormatException e) {
            result[0] = 0;
            result[1] = 0;
        }
        return result;
    }
    
    /**
     * Row i runs from x1+i to x2-i, so each row is two pixels shorter than the one before. With x1
     * 0, x2 10 and height 3, the rows drawn downward from y are 0–10, 1–9 and 2–8.
     */
    public static void fillTriangleTop(Graphics g, int x1, int x2, int y, int height) {
        for(int i = 0; i < height; i++) {
            g.drawLine(x1+i, y+i, x2-i, y+i);
        }
    }
    
    /**
     * Uses the same narrowing rows, drawn upward from y, so the point is at the top.
     */
    public static void fillTriangleBottom(Graphics g, int x1, int x2, int y, int height) {
        for(int i = 0; i < height; i++) {
            g.drawLine(x1+i, y-i, x2-i, y-i);
        }
    }
    
    public static void splitRgb(int rgb, int[] out) {
        out[0] = (rgb&0xff0000) >> 16;
        out[1] = (rgb&0xff00) >> 8;
        out[2] = rgb&0xff;
    }
    
    /**
     * A negative sum is turned positive rather than set to 0 (3 + -5 gives 2), and anything over
     * 255 becomes 255.
     */
    public static int clampAdd(int c, int i) {
        int result = c+i;
        if(result < 0) {
            result = -result;
        }
        if(result > 255) {
            result = 255;
        }
        return result;
    }
    
    /**
     * Returns the text before the first space, or the whole text if it has none.
     */
    public static String firstWord(String text) {
        return splitByString(text, " ")[0];
    }
    
    /**
     * Only a lower-case final s counts: James gives James', but JAMES gives JAMES's.
     */
    public static String possessive(String name) {
        if(name.endsWith("s")) {
            return name+"'";
        } else {
            return name+"'s";
        }
    }
    
    /**
     * Focused buttons get two borders in the same highlight colour. Normal buttons get an inner
     * border in Theme.secondaryColor and an outer one in Theme.borderColor. Disabled text uses the
     * secondary colour even when the button is focused.
     */
    public static void drawButton(Graphics g, boolean focused, boolean enabled, int bgColor, int x, int y, int width, int height, Font font, String text) {
        if(focused) {
            //Draw focused box
            //Draw background
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
            //Draw border
            g.setColor(0x4799C2);
            g.drawRect(x+1, y+1, width-3, height-3);
            g.setColor(0x4799C2);
            g.drawRect(x, y, width-1, height-1);
            
        } else {
            //Draw normal box
            //Draw background
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
            //Draw border
            g.setColor(Theme.secondaryColor);
            g.drawRect(x+1, y+1, width-2, height-2);
            g.setColor(Theme.borderColor);
            g.drawRect(x, y, width-1, height-1);
        }
        
        //Draw text
        if(text != null) {
            g.setFont(font);
            if(!enabled) {
                g.setColor(Theme.secondaryColor);
            } else if(focused) {
                g.setColor(Theme.focusedTextColor);
            } else {
                g.setColor(Theme.textColor);
            }
            // 20 is Graphics.TOP|LEFT (16 + 4), so the text's top-left corner sits 3 pixels inside
            // the box.
            g.drawString(text, x+1+2, y+1+2, 20);
        }
    }
    
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int from, int to) {
        splitRgb(from, startColor);
        splitRgb(to, endColor);
        // The step per row is an integer rounded toward zero, so the end colour is not always
        // reached. For example, blue going from 0 to 255 over 10 rows steps by 25, and the last
        // row is 225.
        for(int j = 0; j < 3; j++) {colorStep[j] = (endColor[j]-startColor[j])/height;}
        for(int i = 0; i < height; i++) {
            g.setColor(startColor[0], startColor[1], startColor[2]);
            g.drawLine(x, y+i, x+width-1, y+i);
            // startColor is changed in place, which is why it is refilled from the from argument
            // on each call.
            for(int j = 0; j < 3; j++) {startColor[j] = TextUtil.clampAdd(startColor[j], colorStep[j]);}
        }
    }
    
    public static String[] splitByString(String text, String delim) {
        if(text == null)
            return null;
        
        Vector results = new Vector(2);
        // Appending one delimiter makes the last piece end in a delimiter too, so it is collected.
        // "a,,b" with "," gives a, an empty string and b, and an empty text gives one empty
        // string.
        String source = text + delim;
        
        int deliPos = 0;
        
        while( (deliPos = source.indexOf(delim)) != -1 ) {
            results.addElement(source.substring(0, deliPos));
            source = source.substring(deliPos+delim.length());
        }
        
        String[] array = new String[results.size()];
        results.copyInto(array);

        return array;
    }
    
    public static String[] splitByChar(String text, char separator) {
        return splitByCharKeep(text, separator, false);
    }
    
    public static String[] splitByCharKeep(String text, char separator, boolean keep) {
        if(text == null)
            return null;
        
        // text plus one separator holds exactly countChar+1 separators, so the array is filled
        // with no gaps.
        String[] array = new String[countChar(text, separator)+1];
        String source = text + separator;
        
        int deliPos = 0;
        int count = 0;
        
        while((deliPos = source.indexOf(separator)) != -1) {
            String part = source.substring(0, deliPos);
            // With keep, every piece gets the separator, including the last: "a.b" gives "a." and
            // "b.".
            if(keep) {
                part = part + separator;
            }
            array[count++] = part;
            source = source.substring(deliPos+1);
        }
        
        return array;
    }
    
    public static int countChar(String text, char searchChar) {
        int count = 0;
        
        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) == searchChar) {
                count++;
            }
        }
        
        return count;
    }
    
    public static String[] wrapText(String text, Font font, int startX, int width) {
        return wrapTextWithPrefix(text, font, null, null, startX, width);
    }
    
    /**
     * Greedy wrap. A word that fits is added with a trailing space, and its width plus one space
     * width is counted. A word that does not fit ends the line and is tried again on a new one. A
     * word at least as wide as a full line (width - startX) is broken across lines character by
     * character. With width 100, startX 0, space width 5 and three 40-pixel words, the first two
     * fill 90 pixels and the third starts a second line.
     */
    public static String[] wrapTextWithPrefix(String text, Font font, String prefix, Font prefixFont, int startX, int width) {
        Vector lines = new Vector(2);
        int spaceWidth = font.charWidth(' ');
        String[] words = TextUtil.splitByChar(text, ' ');
        int curWidth = startX;
        if(prefix != null) {
            curWidth += prefixFont.stringWidth(prefix) + spaceWidth;
        }
        String lastLine = "";
        // If the prefix leaves no room, the first returned line is empty and the words start on
        // the next line.
        if(curWidth >= width) {
            lines.addElement("");
            curWidth = startX;
        }
        for(int i = 0; i < words.length; i++) {
            int wordWidth = font.stringWidth(words[i]);
            if(curWidth+wordWidth <= width) {
                lastLine = lastLine + words[i] + " ";
                curWidth += wordWidth+spaceWidth;
            } else if(wordWidth >= width-startX) {
                // Any text already collected is flushed first, so the long word starts on a fresh
                // line.
                if(!lastLine.equals("")) {
                    lines.addElement(lastLine);
                    lastLine = "";
                    curWidth = startX;
                }
                for(int c = 0; c < words[i].length(); c++) {
                    int charWidth = font.charWidth(words[i].charAt(c));
                    if(curWidth+charWidth <= width) {
                        lastLine = lastLine + words[i].charAt(c);
                        curWidth += charWidth;
                    } else if(charWidth <= width-startX) {
                        lines.addElement(lastLine);
                        lastLine = "";
                        curWidth = startX;
                        c--;
                    }
                }
            } else {
                lines.addElement(lastLine);
                lastLine = "";
                curWidth = startX;
                // Retries the same word on the new line. It is narrower than a full line in this
                // branch, so it fits and the loop moves on.
                i--;
            }
        }
        // Lines keep the trailing space of their last word. An empty text yields one line holding
        // a single space, because the empty word is added with its space.
        if(!lastLine.equals("") || lastLine.equals(" ")) {
            lines.addElement(lastLine);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    public static String[] wrapLines(String text, Font font, int startX, int width) {
        return wrapLinesWithPrefix(text, font, null, null, startX, width);
    }
    
    /**
     * Does the same wrapping as wrapTextWithPrefix, separately for each newline-separated segment.
     * The prefix width is reserved at the start of every segment, and an empty segment, as between
     * two newlines, yields a line of one space.
     */
    public static String[] wrapLinesWithPrefix(String text, Font font, String prefix, Font prefixFont, int startX, int width) {
        Vector lines = new Vector(2);
        int spaceWidth = font.charWidth(' ');
        String[] parts = TextUtil.splitByChar(text, '\n');
        for(int m = 0; m < parts.length; m++) {
            String[] words = TextUtil.splitByChar(parts[m], ' ');
            int curWidth = startX;
            if(prefix != null) {
                curWidth += prefixFont.stringWidth(prefix) + spaceWidth;
            }
            String lastLine = "";
            if(curWidth >= width) {
                lines.addElement("");
                curWidth = startX;
            }
            for(int i = 0; i < words.length; i++) {
                int wordWidth = font.stringWidth(words[i]);
                if(curWidth+wordWidth <= width) {
                    lastLine = lastLine + words[i] + " ";
                    curWidth += wordWidth+spaceWidth;
                } else if(wordWidth >= width-startX) {
                    if(!lastLine.equals("")) {
                        lines.addElement(lastLine);
                        lastLine = "";
                        curWidth = startX;
                    }
                    for(int c = 0; c < words[i].length(); c++) {
                        int charWidth = font.charWidth(words[i].charAt(c));
                        if(curWidth+charWidth <= width) {
                            lastLine = lastLine + words[i].charAt(c);
                            curWidth += charWidth;
                        } else if(charWidth <= width-startX) {
                            lines.addElement(lastLine);
                            lastLine = "";
                            curWidth = startX;
                            c--;
                        }
                    }
                } else {
                    lines.addElement(lastLine);
                    lastLine = "";
                    curWidth = startX;
                    i--;
                }
            }
            if(!lastLine.equals("") || lastLine.equals(" ")) {
                lines.addElement(lastLine);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    /**
     * Keeps ASCII letters and whatever Character.isDigit accepts: "a-b 1!" gives "ab1".
     */
    public static String keepAlphanumeric(String text) {
        StringBuffer sb = new StringBuffer(text.length()>>1);
        for(int i = 0; i < text.length(); i++) {
            if(isAlphanumeric(text.charAt(i))) {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }
    
    /**
     * Replaces left to right without rescanning inserted text: "aXbX" with X replaced by - gives
     * "a-b-".
     */
    public static String replaceAll(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int end = 0;
        while(start < text.length() && (end = text.indexOf(from, start)) != -1) {
            sb.append(text.substring(start, end));
            sb.append(to);
            start = end+from.length();
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    /**
     * An empty string counts as numeric, since no character fails the test.
     */
    public static boolean isNumeric(String c)
    {
        for(int i = 0; i < c.length(); i++) {
            if(!Character.isDigit(c.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isAlphanumeric(char c)
    {
        if (Character.isDigit(Character.toLowerCase(c)))
        {
            return true;
        }
        else if (isLetter(c))
        {
            return true;
        }
        return false;
    }
    
    public static boolean isLetter(char c)
    {
        if ((c >= 'a') && (c <= 'z'))
        {
            return true;
        }
        else if ((c >= 'A') && (c <= 'Z'))
        {
            return true;
        }
        return false;
    }
    
    public static boolean isSentenceEnd(char c) {
        if(c == '.' || c == '!' || c == '?') {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Pads one-digit values: 7 gives 07, while 12 and 123 are appended as they are.
     */
    public static void appendTwoDigits(StringBuffer o, int d) {
        if (d < 10) {o.append('0');}
        o.append(d);
    }
    
    /**
     * A timestamp from another calendar year or more than 24 hours ago gets the full date, as in
     * 14 Mar 2009 12:38. Otherwise the end of yesterday decides between Yesterday and Today with
     * the time, so at 08:00 a timestamp of 22:00 the night before gives Yesterday 22:00.
     */
    public static String formatTimestamp(long timestamp) {
        StringBuffer sb = new StringBuffer(9);
        Calendar date = Calendar.getInstance();
        date.setTime(new Date(timestamp));
        Calendar today = Calendar.getInstance();
        // A timestamp in the future has a negative diff and falls through to Today.
        long diff = System.currentTimeMillis() - timestamp;
        if(date.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            appendDate(sb, date, (byte) 4);
        } else if(diff > 86400000L) {
            appendDate(sb, date, (byte) 4);
        } else if(timestamp < getYesterdayEnd()) {
            sb.append("Yesterday ");
            appendDate(sb, date, (byte) 2);
        } else {
            sb.append("Today ");
            appendDate(sb, date, (byte) 2);
        }
        
        return sb.toString();
    }
    
    /**
     * Thresholds in milliseconds, largest first: over 2628000000 (about 30.4 days) gives d/M/yyyy,
     * over one week gives whole weeks, over one day gives whole days, then hours, minutes and
     * seconds, else Now. Counts are rounded down, so 17 days gives 2 weeks ago and 90 seconds
     * gives 1 min ago.
     */
    public static String formatRelativeTime(long timestamp) {
        StringBuffer sb = new StringBuffer(5);
        Calendar date = Calendar.getInstance();
        date.setTime(new Date(timestamp));
        
        long diff = System.currentTimeMillis() - timestamp;
        if(diff > 2628000000L) {
            appendDate(sb, date, (byte) 0);
        } else if(diff > 604800000L) {
            appendAgo(sb, (int) (diff/604800000L), "week");
        } else if(diff > 86400000) {
            appendAgo(sb, (int) (diff/86400000L), "day");
        } else if(timestamp < getYesterdayEnd()) {
            sb.append("Yesterday ");
            appendDate(sb, date, (byte) 2);
        } else if(diff > 3600000) {
            appendAgo(sb, (int) (diff/3600000L), "hour");
        } else if(diff > 60000) {
            appendAgo(sb, (int) (diff/60000L), "min");
        } else if(diff > 1000) {
            appendAgo(sb, (int) (diff/1000L), "sec");
        } else {
            sb.append("Now");
        }
        
        return sb.toString();
    }
    
    /**
     * Computed on first use and again once 23 hours (the shortest day) have passed since it, so a
     * run past midnight moves it on. The value is 23:59:59.999 of yesterday. If the calendar
     * throws, 0 makes every "Yesterday" check false.
     */
    private static long getYesterdayEnd() {
        if(yesterdayEnd == -1 || System.currentTimeMillis() - yesterdayEnd > 82800000L) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-1);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                yesterdayEnd = cal.getTime().getTime();
            } catch(Throwable t) {
                yesterdayEnd = 0;
            }
        }
        return yesterdayEnd;
    }
    
    private static void appendDate(StringBuffer sb, Calendar cal, byte type) {
        // Type values other than 0 to 4 append nothing.
        switch(type) {
            case 0: //d/M/yyyy
                sb.append(cal.get(Calendar.DAY_OF_MONTH));
                sb.append('/');
                // MONTH is zero-based (January is 0), hence the +1 here but a direct monthNames
                // index in the other cases.
                sb.append(cal.get(Calendar.MONTH)+1);
                sb.append('/');
                sb.append(cal.get(Calendar.YEAR));
                break;
                
            case 1: //weekday 06:00
                // DAY_OF_WEEK starts at 1 for Sunday, so index 0 of weekdayNames is used for
                // Sunday.
                sb.append(AppConstants.weekdayNames[cal.get(Calendar.DAY_OF_WEEK)-1]);
                sb.append(' ');
                appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
                sb.append(':');
                appendTwoDigits(sb, cal.get(Calendar.MINUTE));
                break;
                
            case 2: //06:00
                appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
                sb.append(':');
                appendTwoDigits(sb, cal.get(Calendar.MINUTE));
                break;
                
            case 3: //1 Jan 12:38
                sb.append(cal.get(Calendar.DAY_OF_MONTH));
                sb.append(' ');
                sb.append(monthNames[cal.get(Calendar.MONTH)]);
                sb.append(' ');
                appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
                sb.append(':');
                appendTwoDigits(sb, cal.get(Calendar.MINUTE));
                break;
                
            case 4: //14 Mar 2009 12:38
                sb.append(cal.get(Calendar.DAY_OF_MONTH));
                sb.append(' ');
                sb.append(monthNames[cal.get(Calendar.MONTH)]);
                sb.append(' ');
                sb.append(cal.get(Calendar.YEAR));
                sb.append(' ');
                appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
                sb.append(':');
                appendTwoDigits(sb, cal.get(Calendar.MINUTE));
                break;
        }
    }
    
    private static void appendAgo(StringBuffer sb, int number, String term) {
        sb.append(number);
        sb.append(' ');
        sb.append(term);
        // The term is plural only above 1: 1 day ago, 3 days ago.
        if(number > 1) {
            sb.append("s");
        }
        sb.append(' ');
        sb.append("ago");
    }
    
    /**
     * A linear scan that stops at the first match; an empty array gives false.
     */
    public static boolean containsInt(int[] array, int i) {
        for(int j = 0; j < array.length; j++) {
            if(array[j] == i) {
                return true;
            }
        }
        return false;
    }
}
