/*
 * A list row for a text update from a Photo owner: its thumbnail, its title followed by the
 * wrapped body, a comment count, a date and an optional avatar. setBody wraps the text and
 * invalidates the layout; computeSize gives a collapsed height showing two body lines and a
 * content height showing all of them, and paint chooses between them by selection. The date,
 * avatar and count setters each re-measure whether the full comment label fits beside the date and
 * avatar, and paint falls back to a short bracketed count when it does not.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommentItem extends BaseItem {
    protected String[] lines;
    protected long timestamp;
    protected String dateText;
    protected Image avatar;
    private int commentCount = 0;
    private boolean fitsWidth = true;
    private Photo owner;
    private long updateId;

    public CommentItem(long authorId, Photo owner, ItemActionListener callback) {
        super(null, callback);
        this.owner = owner;
        this.updateId = authorId;
    }

    /**
     * Setting the avatar re-measures the count label, since the avatar's width comes out of the
     * space beside the date.
     */
    public void setAvatar(Image avatarImage) {
        this.avatar = avatarImage;
        updateCountLayout();
    }

    protected Image getImage() {
        return this.owner.getImage();
    }

    public long getUpdateId() {
        return this.updateId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        refreshDate();
    }

    public void refreshDate() {
        // Re-deriving the text from the stored timestamp lets a caller refresh the date without a
        // new timestamp; the count layout is re-measured because the date's width changes the
        // space left.
        this.dateText = TextUtil.formatRelativeTime(this.timestamp);
        updateCountLayout();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setBody(String text) {
        // The body wraps after the owner's title as prefix and is indented by the image column.
        // With Main.thumbnailWidth 40 the indent is (2 + 40 + 2) + 2 = 46 pixels.
        this.lines = TextUtil.wrapTextWithPrefix(
                text, Theme.smallFont, this.owner.getTitle(), Theme.titleFont,
                ((2 + Main.thumbnailWidth) + 2) + 2, MenuScreen2.screenWidth);
        invalidate();
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public void setCommentCount(int count) {
        this.commentCount = count;
        updateCountLayout();
    }

    private void updateCountLayout() {
        // With no comments nothing is measured. setCommentCount and incrementComments re-run this.
        if (this.commentCount == 0) return;
        // Example: screen 240 and Main.thumbnailWidth 40 give 194. A 16 pixel avatar and a 60 pixel
        // date leave 118, then 116 after the gap.
        int available = (MenuScreen2.screenWidth - ((2 + Main.thumbnailWidth) + 2)) - 2;
        if (this.avatar != null) {
            available -= this.avatar.getWidth();
        }
        if (this.dateText != null) {
            available -= Theme.smallFont.stringWidth(this.dateText);
        }
        available -= 2;
        String countStr;
        int countWidth;
        if (this.commentCount == 1) {
            countStr = new StringBuffer().append(this.commentCount).append(" comment").toString();
            countWidth = Theme.smallFont.stringWidth(countStr);
        } else {
            countStr = new StringBuffer().append(this.commentCount).append(" comments").toString();
            countWidth = Theme.smallFont.stringWidth(countStr);
        }
        if (countWidth > available) {
            this.fitsWidth = false;
        }
    }

    public void incrementComments() {
        this.commentCount++;
        updateCountLayout();
        repaint();
    }

    public void computeSize() {
        // Collapsed height is one title line plus two small-font lines with padding; e.g. title 16
        // and small 12 give (2 + 16) + (2 + 24) + 2 = 46.
        this.height = (2 + Theme.titleFont.getHeight()) + (2 + (Theme.smallFont.getHeight() * 2));
        this.height += 2;
        if (this.lines == null || this.lines.length <= 2) {
            this.contentHeight = this.height;
        } else {
            // Each body line beyond two adds a small line and a 2 pixel gap: five lines with font
            // 12 add 3 * 14 = 42, so 88.
            this.contentHeight = this.height + ((Theme.smallFont.getHeight() + 2) * (this.lines.length - 2));
        }
        // Neither height falls below the square of Main.thumbnailHeight plus 2 on each side.
        int squareSize = (2 + Main.thumbnailHeight) + 2;
        if (squareSize > this.height) {
            this.height = squareSize;
        }
        if (squareSize > this.contentHeight) {
            this.contentHeight = squareSize;
        }
    }

    public void paint(Graphics g, int width, int height, boolean selected) {
        paintWithMode(g, width, height, selected, false);
    }

    public void paintWithMode(Graphics g, int width, int height, boolean selected, boolean isHidden) {
        String countStr;
        int[] pos = new int[2];
        if (isHidden) {
            // Hidden mode tiles the transparent image down the full row height instead of the
            // themed background, and draws the title and body in a fixed colour.
            while (pos[1] < height) {
                g.drawImage(ImageBank.transparentImage, pos[0], pos[1], 20);
                pos[1] += ImageBank.transparentImage.getHeight();
            }
        } else {
            drawBackground(g, pos, width, height, selected);
        }
        pos[0] = 2;
        pos[1] = 2;
        drawImageFrame(g, pos, selected, getImage());
        pos[0] += 4;
        pos[1] = 2;
        int indent = pos[0];
        if (isHidden) {
            drawLabelColor(g, pos, 16777215, this.owner.getTitle(), false);
            drawLines(g, pos, width, height, Theme.smallFont, this.lines, 16777215, indent);
        } else {
            drawLabelLine(g, pos, selected, this.owner.getTitle(), false);
            if (selected) {
                drawLines(g, pos, width, height, Theme.smallFont, this.lines, Theme.highlightColor, indent);
            } else {
                // Unselected rows draw at most two body lines, matching the collapsed height;
                // selecting shows every line.
                drawLinesLimited(g, pos, width, height, Theme.smallFont, this.lines, Theme.textColor, indent, 2);
            }
        }
        pos[0] = width - 2;
        if (!isHidden) {
            if (this.commentCount > 0) {
                // The count sits at the bottom left of the text column, just right of the
                // thumbnail frame; anchor 36 is BOTTOM | LEFT.
                pos[0] = (2 + Main.thumbnailWidth) + 2;
                pos[0] += 2;
                pos[1] = height - 2;
                if (selected) {
                    g.setColor(Theme.highlightColor);
                } else {
                    g.setColor(Theme.mutedColor);
                }
                if (this.fitsWidth) {
                    if (this.commentCount == 1) {
                        countStr = new StringBuffer().append(this.commentCount).append(" comment").toString();
                        g.drawString(countStr, pos[0], pos[1], 36);
                    } else {
                        countStr = new StringBuffer().append(this.commentCount).append(" comments").toString();
                        g.drawString(countStr, pos[0], pos[1], 36);
                    }
                } else {
                    // Once updateCountLayout finds the full label too wide, only the number in
                    // brackets is drawn.
                    countStr = new StringBuffer().append("(").append(this.commentCount).append(")").toString();
                    g.drawString(countStr, pos[0], pos[1], 36);
                }
            }
        }
        pos[0] = width - 2;
        pos[1] = height - 2;
        if (this.dateText != null) {
            // The date is anchored at the row's bottom right corner (40 is BOTTOM | RIGHT).
            drawLabel(g, pos, selected, this.dateText, 40);
            // pos[1] moves up by the font height minus its baseline position, the part of a line
            // below the baseline, before the avatar is drawn bottom-right there.
            pos[1] -= g.getFont().getHeight();
            pos[1] += g.getFont().getBaselinePosition();
        }
        if (this.avatar != null) {
            g.drawImage(this.avatar, pos[0], pos[1], 40);
        }
        drawDivider(g, width, height, selected);
    }

    /**
     * Staying current asks the owner to load its image.
     */
    public void activate() {
        this.owner.requestImage();
    }
}
