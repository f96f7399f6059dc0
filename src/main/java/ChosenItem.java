/*
 * A profile row that shows one chosen message: the owner's picture and title, then either
 * placeholder text or the message's state icon, subtitle and timestamp, with an envelope when the
 * message is unread. setChosen stores the message and formats its timestamp once, so paint does
 * not format on every draw. setUnread repaints straight away, and a placeholder, when set, is
 * drawn instead of the chosen message.
 */
import javax.microedition.lcdui.Graphics;

public class ChosenItem extends ProfileView {

    private MessageBubble chosen;
    private boolean unread = false;

    private String chosenText;
    private String placeholder;

    public ChosenItem(Photo image, ItemActionListener listener) {
        super(image, listener);

        // Configure
        actionLabel = "Select";
    }

    public String getValueText() {
        return subtitle;
    }

    public void setPlaceholder(String text) {
        placeholder = text;
    }

    /**
     * choice must not be null. Its timestamp is what gets formatted into chosenText.
     */
    public void setChosen(MessageBubble choice) {
        chosen = choice;
        chosenText = TextUtil.formatTimestamp(chosen.getTimestamp());
    }

    public MessageBubble getChosen() {
        return chosen;
    }

    public void setUnread(boolean selected) {
        this.unread = selected;
        repaint();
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
        // A placeholder takes precedence, so the chosen message is hidden for as long as one is
        // set.
        if (placeholder != null) {
            g.setFont(Theme.bodyFont);
            g.drawString(placeholder, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
        } else if (chosen != null) {
            if (active) {
                g.setColor(Theme.highlightColor);
            } else {
                g.setColor(0x00888888);
            }
            // Only side-1 messages get the state icon; the subtitle then starts 2 pixels past it.
            if (chosen.getSide() == 1) {
                g.drawImage(ImageBank.messageStateImages[chosen.getIconIndex()], pos[0], pos[1] + (Theme.bodyFont.getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
                pos[0] += ImageBank.messageStateImages[chosen.getIconIndex()].getWidth() + 2;
            }
            drawText(g, pos, width, height, Theme.bodyFont, subtitle);
            // Moves the cursor to the top-right corner for the right-aligned date.
            pos[0] = width - 2;
            pos[1] = 2;
            drawLabel(g, pos, active, chosenText, Graphics.RIGHT | Graphics.TOP);
            // drawLabel has already moved x left past the date, so the envelope sits just to the
            // date's left.
            if (unread) {
                g.drawImage(ImageBank.envelope, pos[0], pos[1] + (Theme.bodyFont.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
            }
        }

        // Draw divider
        drawDivider(g, width, height, active);
    }
}
