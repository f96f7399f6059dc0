/*
 * Draws a dropdown selector as a centered rounded header box showing the item's text. When the
 * item is both selected and expanded, it also draws the entries listed below it, with an arrow
 * beside the chosen one. computeSize sets the static headerHeight that paint and the height values
 * depend on, so it must run before painting. paint hands a two-slot array (horizontal center,
 * running y) to drawItems, which moves the y value down one row per entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DropdownMenu extends SelectableListItem { 
        
    /**
     * Lower bound for the box width; with a 240-pixel screen this is 240 * 85 / 100 = 204.
     */
    private static final int minWidth = (MenuScreen2.screenWidth * 85 /  100);
    /**
     * Half the menu font height, so a 16-pixel font gives 8-pixel rounded corners.
     */
    private static final int cornerRadius = (Theme.menuFont.getHeight() >> 1);
    /**
     * Static, so every dropdown shares whatever value computeSize set last.
     */
    private static int headerHeight = 0;
    
    private int boxWidth = 0;
    
    public DropdownMenu(String label, Image image, String text, SelectionHandler handler)
    {
        super(label, image, text, handler);
    }
    
    protected void computeWidth()
    {        
        // Starts at minWidth and only grows, so a 150-pixel entry leaves 204 while a 210-pixel
        // entry plus 2 pixels of padding per side gives 214.
        this.boxWidth = minWidth;
        
        for(int i = 0; i < this.entries.size(); i++)
        {
            int w = 2 + Theme.menuFont.stringWidth((String)entries.elementAt(i)) + 2;

            if(w > this.boxWidth)
            {
                this.boxWidth  = w;
            }
        }
    }
    
    protected void computeSize()
    {
        // Font height plus 2 pixels above and below; height then adds 6 more around the header.
        headerHeight = 2 + Theme.menuFont.getHeight() + 2;
        this.height = 2 + headerHeight + 2 + 2;
        // drawItems subtracts this collapsed height from expandedY to size the list outline.
        this.contentHeight = height;
        computeExpandedHeight();
    }
    
    protected void computeExpandedHeight()
    {
        if(this.entries != null)
        {
            // With 5 entries: 2 + 22 + 2 = 26, plus 14 for each of the 4 rows after the header,
            // gives 82. When entries is null, expandedY keeps its earlier value.
            this.expandedY = 2 + this.height + 2;
            this.expandedY += (2 + Theme.menuFont.getHeight()) * (this.entries.size() - 1);
        }
    }
    
    public void addCommand(String command)
    {
        super.addCommand(command);
        // Recomputed after each command so the box stays wide enough for every entry.
        computeWidth();
    }
    
    public void paint(Graphics g, int width, int screenHeight, boolean selected) 
    {        
        int[] ptr = new int[2];
        int bwidth    = this.boxWidth;
        
        if(selected)
        {            
            g.setColor(0xB2D6E8);
        }
        else
        {            
            g.setColor(0xE2E6E9);
        }
        
        // Centers the box on GameScreen.centerX; the same x is reused for the outline and the list
        // box.
        int x = (GameScreen.centerX - (bwidth >> 1));
        int y = 2 + 2;
        g.fillRoundRect(x, y, bwidth, headerHeight, cornerRadius, cornerRadius);
        
        ptr[0] = GameScreen.centerX;        
        ptr[1] = 2 + 2;
        int textColor;
        if(this.text != null)
        {                    
            int yy;
            if(selected)
            {                                
                g.setFont(Theme.menuFont);
                textColor = 0x000000;
                g.setColor(textColor);
            }
            else
            {                                                
                g.setFont(Theme.inactiveFont);
                textColor = 0x000000;
                g.setColor(textColor);
            }  
            
            // Offset that centers the text vertically in the header, e.g. (16 >> 1) - (12 >> 1) =
            // 2.
            yy = (headerHeight  >> 1) - (g.getFont().getHeight() >> 1);
            g.drawString(this.text, ptr[0], (y + yy), Graphics.HCENTER|Graphics.TOP);
            // Moves the running y past the text row so the list starts below the header.
            ptr[1] += (g.getFont().getHeight() + 2);
        }
        
        if(selected)
        {
            g.setColor(0x819BA8);
        }
        else
        {
            g.setColor(0xCCCCCC);
        }
        g.drawRoundRect(x, y, bwidth, headerHeight, cornerRadius, cornerRadius);
        ptr[1] += 2;
                
        // The entry list appears only when the item is both selected and expanded.
        if(selected && this.expanded)
        {
            drawItems(g, ptr, width, screenHeight, x);
        }
    }
    
    protected void drawItems(Graphics g, int[] ptr, int width, int screenHeight, int x)
    {    
        int bwidth    = this.boxWidth;
        int expandedHeight = this.expandedY - this.contentHeight;
        int startY = ptr[1];
        ptr[1] += 2;
        g.setColor(0xE2E6E9);
        // Fills the full screen width from the list top to the screen bottom, covering whatever
        // was painted there before.
        g.fillRect(0, ptr[1], GameScreen.screenWidth, (screenHeight - ptr[1]));
        
        g.setFont(Theme.menuFont);
        
        if(this.entries != null)
        {                        
            // entry 0 is shown in the header, the list starts at 1
            for(int i = 1; i < this.entries.size(); i++)
            {                      
                int textColor;
                if(i == selectedIndex)
                {  
                    // Puts the arrow's right edge 2 pixels left of the centered entry's left edge.
                    int w = ptr[0] - (g.getFont().stringWidth((String)entries.elementAt(i)) >> 1) - 2;
                    g.drawImage(ImageBank.rightArrow, w, ptr[1], Graphics.TOP|Graphics.RIGHT);
                    textColor = 0x4799C2;
                    g.setColor(textColor);
                }
                else
                {
                    textColor = Theme.menuTextColor;
                    g.setColor(textColor);
                }
                g.drawString((String)entries.elementAt(i), ptr[0], ptr[1], Graphics.HCENTER|Graphics.TOP);
                ptr[1] += (g.getFont().getHeight() + 2);                        
            }
        }
        
        g.setColor(0xCCCCCC);        
        g.drawRoundRect(x, startY, bwidth, expandedHeight, cornerRadius, cornerRadius);
    }
}
