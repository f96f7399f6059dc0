/*
 * Builds the status-update screen. In picture modes it first offers camera or stored-file sources,
 * and once onData or onFileRead receives bytes it shows a scaled thumbnail above the text field
 * and send item. Sending checks for a picture and at least three non-blank characters, then posts
 * text with sendPair or hands the picture bytes to ChunkUploader. onResult from the text field
 * enables the send item, and stopProgress returns to the news screen. mode and pictureData persist
 * across show calls and change only through setMode, onData and onFileRead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Composes a status update. mode 0 is text only. Modes 1 and 2 are picture updates, set by onData
 * and onFileRead. The mode picks which source Change reopens and which request tag is sent.
 */
public class SendUpdateScreen extends OverlayScreen implements NetworkListener, ItemActionListener, InputResultListener, DataListener {
  private TextInputItem messageField;
  private ImageLabelItem takePictureItem;
  private ImageLabelItem storedPictureItem;
  private ImageLabelItem sendItem;
  private ImageItem pictureItem = new ImageItem("Change", null, this);
  /**
   * Not reset by show, so after a picture arrives the screen stays in that picture mode until
   * setMode changes it.
   */
  private byte mode;
  /**
   * Raw bytes of the last chosen picture, uploaded unchanged; only the thumbnail is scaled.
   */
  private byte[] pictureData;

  public SendUpdateScreen() {
    super("Send Update", true, false);
    messageField = new TextInputItem("Enter your thought...", 160, this, this);
    takePictureItem = new ImageLabelItem("Take Live Picture", ImageBank.camera, "Share a photo from your camera", this);
    takePictureItem.actionLabel = "Select";
    storedPictureItem = new ImageLabelItem("Use Stored Picture", ImageBank.portrait, "Share a photo from your phone memory", this);
    storedPictureItem.actionLabel = "Select";
    sendItem = new ImageLabelItem("Send Update", ImageBank.rightArrow, "Send this update to all your friends.", this);
    sendItem.actionLabel = "Send";
    // Make room for the header box, sized to the taller of its two parts.
    int h1 = 2 + Theme.font.getHeight() * 2 + 2 + 2;
    int h2 = 2 + Main.thumbnailHeight + 2;
    if (h2 > h1) {
      h1 = h2;
    }
    // Example: a font height of 14 gives h1 = 34, and a Main.thumbnailHeight of 40 gives h2 = 44.
    // h1 then ends at 46, and the content top moves down by 45.
    h1 += 2;
    setTitleHeight(getContentTop() - 1 + h1);
  }

  public void show() {
    clear();
    messageField.clear();
    // Send stays disabled until onResult sees text of at least three characters.
    sendItem.setEnabled(false);
    if(mode == 0) {
      messageField.setLabel("Enter your thought...");
      addItem(messageField);
      addItem(sendItem);
    }
    else if(mode == 1 || mode == 2) {
      messageField.setLabel("Describe your image...");
      addItem(takePictureItem);
      addItem(storedPictureItem);
    }
    selectIndex(0);
    super.show((byte) 1);
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  protected void paintTitle(Graphics g) {
    OverlayScreen.paintHeaderBar(g, getContentTop(), title, "Share an update", Main.session.getImage(), null);
  }

  public void onItemAction(Item item) {
    if(item == pictureItem) {
      // Pick the picture again from the same source.
      if(mode == 1) {
        onItemAction(takePictureItem);
        return;
      }
      if(mode == 2) {
        onItemAction(storedPictureItem);
        return;
      }
      return;
    }
    if(item == takePictureItem) {
      CameraCanvas.open(this, this);
      return;
    }
    if(item == storedPictureItem) {
      FileBrowser.startBrowse(this, this);
      return;
    }
    // Submitting the text field takes the same path as the send item, with the same checks.
    if(item == sendItem || item == messageField) {
      // A picture update needs a picture.
      if((mode == 1 || mode == 2) && indexOfItem(pictureItem) == -1) {
        OverlayScreen.showWarning("Error", "Please add a picture.");
        return;
      }

      // Check the text.
      if(messageField.getText() == null || messageField.getText().trim().equals("")) {
        if(mode == 0) {
          OverlayScreen.showWarning("Error", "Please enter a thought.");
        } else {
          OverlayScreen.showWarning("Error", "Please describe your picture.");
        }
        return;
      }
      // Length is measured after trimming, so "  ab " (2 characters) is refused here though it
      // passed the blank check.
      if(messageField.getText().trim().length() < 3) {
        if(mode == 0) {
          OverlayScreen.showInfo("Friendura", "Please enter a longer thought.");
        } else {
          OverlayScreen.showInfo("Friendura", "Please enter a longer description.");
        }
        return;
      }
      if(mode == 0) {
        Main.connection.sendPair("TU", messageField.getText());
        Main.newsScreen.selectIndex(0);
        Main.newsScreen.show();
      }

      // Send picture update.
      else if(mode == 1) {
        String[] arr = new String[3];
        arr[0] = "LIU";
        arr[1] = messageField.getText();
        arr[2] = null;
        // The third slot stays null; modes 1 and 2 differ only in the tag in the first slot.
        new ChunkUploader(pictureData, arr, 2, this);
      }
      else if(mode == 2) {
        String[] arr = new String[3];
        arr[0] = "SIU";
        arr[1] = messageField.getText();
        arr[2] = null;
        new ChunkUploader(pictureData, arr, 2, this);
      }
    }
  }

  public void stopProgress() {
    super.stopProgress();
    Main.newsScreen.selectIndex(0);
    Main.newsScreen.show();
  }

  public void onClosed() { }

  public void onData(byte[] data) {
    pictureData = data;
    mode = 1;
    // Both sides use the screen width, so the thumbnail is a square one fifth of it: a
    // 240-pixel-wide screen gives 48 by 48 whatever the picture's shape.
    int pScreenWidth = (GameScreen.screenWidth * 20 / 100);
    int pScreenHeight = (GameScreen.screenWidth * 20 / 100);
    Image img = Image.createImage(data, 0, data.length);
    img = SendUpdateScreen.scaleImage(img, pScreenWidth, pScreenHeight);
    clear();
    pictureItem.setImage(img);
    addItem(pictureItem);
    addItem(messageField);
    addItem(sendItem);
    scrollToItem(messageField);
    repaint();
  }

  public void onFileRead(String title, String text, byte[] data) {
    // Decoded first: a file that is no picture throws here (FileTask shows the error) and leaves
    // the picture already chosen in place.
    Image img = Image.createImage(data, 0, data.length);
    pictureData = data;
    mode = 2;
    int pScreenWidth = (GameScreen.screenWidth * 20 / 100);
    int pScreenHeight = (GameScreen.screenWidth * 20 / 100);
    img = SendUpdateScreen.scaleImage(img, pScreenWidth, pScreenHeight);
    clear();
    pictureItem.setImage(img);
    addItem(pictureItem);
    addItem(messageField);
    addItem(sendItem);
    scrollToItem(messageField);
    repaint();
  }

  public void onFileCreated(String title, String status) { }

  public void onCancel(Object item) { }

  /**
   * Enables send from 3 characters up, counted without trimming.
   */
  public void onResult(Object item, String s) {
    sendItem.setEnabled(FormValidator.isLongEnough(s));
    repaint();
  }

  /**
   * Nearest-neighbour scaling with integer steps: each target pixel advances the source offset by
   * the quotient of the source width over the target width, and the remainder builds up in an
   * error term that adds one extra source pixel each time it reaches the target width. Rows step
   * the same way. Example: a width of 100 scaled to 48 gives a jump of 2 and a remainder of 4, so
   * one extra pixel every 12 columns, 48 * 2 + 4 = 100 in total.
   */
  public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
    int[] pixels = new int[source.getHeight() * source.getWidth()];
    source.getRGB(pixels, 0, source.getWidth(),
      0, 0, source.getWidth(), source.getHeight());
    int[] pixelsscale = new int[targetWidth*targetHeight];
    int x, y;
    int xSrcError = 0;
    int ySrcError = 0;
    int xSrcJump = source.getWidth() / targetWidth;
    int ySrcJump = source.getHeight() / targetHeight;
    int xSrcErrorJump = source.getWidth() % targetWidth;
    int ySrcErrorJump = source.getHeight() % targetHeight;
    int srcOff = 0;
    int targetOff = 0;
    for (y = targetHeight; y > 0; y--) {
     xSrcError = 0;
      for (x = targetWidth; x > 0; x--) {
        pixelsscale[targetOff++] = pixels[srcOff];
        srcOff += xSrcJump;
        xSrcError += xSrcErrorJump;
        if (xSrcError >= targetWidth) {
          xSrcError -= targetWidth;
          srcOff++;
        }
      }
      // The column loop has already moved srcOff exactly one source row, since the extra pixels
      // add up to the remainder, so this adds ySrcJump - 1 more rows to reach the next sampled
      // row.
      srcOff += ySrcJump * source.getWidth() - source.getWidth();
      ySrcError += ySrcErrorJump;
      if (ySrcError >= targetHeight) {
       ySrcError -= targetHeight;
       srcOff += source.getWidth();
     }
    }
    return Image.createRGBImage(pixelsscale, targetWidth, targetHeight, false);
  }
}
