/*
 * Paints a profile row: the background, a frame with the owner's picture, the owner's title in
 * bold, then the subtitle clipped with an ellipsis if it is too wide, and a divider. computeSize
 * makes the row tall enough for the two text lines or the thumbnail, whichever is taller.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shows the owner's picture and name, with the subtitle below.
 */
public class ProfileView extends ProfileItem2 {

    public ProfileView(Photo image, ItemActionListener listener) {
        super(image, listener);

        // Configure
        actionLabel = "View Profile";
    }

    public void computeSize() {
        height = 2;
        height += Theme.boldFont.getHeight() + 2;
        // Example: bold height 16 and body height 14 give 2 + 18 + 16 = 36; a 48-pixel thumbnail
        // raises this to 52.
        height += 2 + Theme.bodyFont.getHeight();
        int minHeight = 2 + Main.thumbnailHeight + 2;
        if (minHeight > height) {
            height = minHeight;
        }
        contentHeight = height;
    }

    public void paint(Graphics g, int width, int height, boolean active) {
        int[] pos = new int[2];

        // Draw backgound
        drawBackground(g, pos, width, height, active);

        // Draw picture
        pos[0] = 2;
        pos[1] = 2;
        drawImageFrame(g, pos, active, owner.getImage());

        // Draw label and subtitle
        pos[0] += 4;
        pos[1] = 2;
        drawLabelLine(g, pos, active, owner.getTitle(), true);
        // drawText draws in the Graphics' current colour, so the colour set here is the one the
        // subtitle uses.
        if (active) {
            g.setColor(Theme.highlightColor);
        } else {
            g.setColor(0x00888888);
        }
        drawText(g, pos, width, height, Theme.bodyFont, subtitle);

        // Draw divider
        drawDivider(g, width, height, active);
    }

    public void showOwnProfile() {
        ProfileData.showOwnProfile();
    }
}
