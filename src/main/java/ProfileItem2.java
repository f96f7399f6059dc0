/*
 * A list row showing a Photo owner's title, with the action label "View Profile" and an optional
 * subtitle shown only while the row is selected. computeSize gives the content height room for the
 * subtitle line only when one is set.
 */
import javax.microedition.lcdui.Graphics;

public class ProfileItem2 extends BaseItem {
    protected String subtitle;
    protected Photo owner;

    public ProfileItem2(Photo owner, ItemActionListener callback) {
        super(null, callback);
        this.owner = owner;
        this.actionLabel = "View Profile";
    }

    public Photo getOwner() {
        return this.owner;
    }

    /**
     * invalidate makes the next layout account for the subtitle line.
     */
    public void setSubtitle(String text) {
        this.subtitle = text;
        invalidate();
    }

    public void computeSize() {
        this.height = 2 + Theme.titleFont.getHeight();
        this.height += 2;
        if (this.subtitle == null) {
            this.contentHeight = this.height;
        } else {
            // E.g. title 16 and small font 12 give height 20 and content height 34.
            this.contentHeight = this.height + (2 + Theme.smallFont.getHeight());
        }
    }

    public void paint(Graphics g, int width, int height, boolean selected) {
        int[] pos = new int[2];
        drawBackground(g, pos, width, height, selected);
        pos[0] = 6;
        pos[1] = 2;
        drawLabelLine(g, pos, selected, this.owner.getTitle(), true);
        if (selected) {
            // The subtitle is drawn only when selected, in the space the content height adds.
            drawTextClipped(g, pos, width, height, Theme.smallFont, this.subtitle, Theme.highlightColor);
        }
        drawDivider(g, width, height, selected);
    }
}
