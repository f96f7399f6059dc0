/*
 * Shows a photo on black under a comment button, and can lay the thread's comment item over the
 * bottom of the screen. The overlay appears when an image loads or on UP, goes away on DOWN, and
 * hides by itself after a few refresh ticks. setThread must run before the screen is shown, since
 * showNotify reads the thread; pressing the button opens the comments form for that thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommentsScreen extends PhotoScreen implements ItemActionListener, Refreshable {
  private ListItem thread;
  /**
   * Static, so all instances share it. Each refresh while the screen is shown lowers it by one, so
   * after a load sets 3 the overlay hides on the fourth tick; only exactly zero hides it, after
   * which it is set to -1 and keeps falling.
   */
  private static int countdown = 3;
  private static boolean commentsShown;
  private ImageLabelItem commentButton;

  public CommentsScreen () {
    setTitle("Friendura");
    commentButton = new ImageLabelItem("", ImageBank.speechBubble, (byte) 1, this);
    commentButton.setShowTrailingIcon(true);
    addItem(commentButton);
    commentButton.invalidate();
    RefreshTask.addUpdatable(this);
  }

  public void setThread(ListItem thd) {
    thread = thd;
    super.showPhoto(thread.getPhotoId());
  }

  public void showNotify() {
    super.showNotify();
    if (thread.getDetails().getCommentCount() == 0) {
      commentButton.label = "Add a comment";
    } else {
      commentButton.label = "View comments (" + thread.getDetails().getCommentCount() + ")";
    }
  }

  protected int getAvailableHeight() {
    return getContentBottom() - (getContentTop() + MenuScreen2.scrollBase + commentButton.getHeight());
  }

  protected void paintItems(Graphics g) {
    int top = getContentTop();

    g.setColor(0x000000);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    g.translate(0, top);
    commentButton.paint(g, GameScreen.screenWidth, commentButton.getHeight(), true);
    g.translate(0, -top);
    top += commentButton.getHeight()+2;

    if (photo != null) {
      // centre the photo in the space below the button
      int middle = top + ((getContentBottom() - top) >> 1);
      g.drawImage(photo, GameScreen.centerX, middle, Graphics.HCENTER | Graphics.VCENTER);
    }

    if (commentsShown) {
      // Shifts the origin so the comment item's bottom meets the content bottom.
      g.translate(0, getContentBottom()-thread.getDetails().getHeight());
      if (thread.getDetails() instanceof CommentItem) {
        thread.getDetails().paintWithMode(g, GameScreen.screenWidth, thread.getDetails().getHeight(), false, true);
      }
    }
  }

  public void onImageLoaded(long poId, Image img, char generation) {
    countdown = 3;
    commentsShown = true;
    super.onImageLoaded(poId, img, generation);
  }

  public void onKey(int keyCode, int type) {
    if (type == Canvas.UP) {
      commentsShown = true;
      repaint();
    } else if (type == Canvas.DOWN) {
      commentsShown = false;
      repaint();
    } else {
      super.onKey(keyCode, type);
    }
  }

  public void onItemAction(Item i) {
    Main.commentsForm.loadComments(thread);
  }

  public void refresh() {
    if (!isShown()) return;

    if (commentsShown && countdown == 0) {
      countdown = -1;
      commentsShown = false;
      repaint();
    } else {
      countdown--;
    }
  }
}
