/*
 * Shows one photo centred on a black screen, with a progress indicator while it loads. showPhoto
 * records the wanted id and asks ImageLoader for the image at the content size, with this screen
 * as listener. onProgress then advances the indicator, and onImageLoaded stores the image and
 * repaints. Going back drops the photo.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhotoScreen extends OverlayScreen implements ImageListener {
    protected Image photo;
    private long photoId;
    
    public PhotoScreen()
      {
        super("Friendura", true, false);
      }

    public void showPhoto(long photoId) {
        photo = null;
        this.photoId = photoId;
        // Zeroed before the load call because getAvailableHeight subtracts scrollBase, so the
        // requested height is the full content area.
        MenuScreen2.scrollBase = 0;
        show((byte) 1);
        // Started first, because a cached photo is delivered during the load call.
        startProgress(10);
        ImageLoader.load(photoId, 'F', false, getImageWidth(), getAvailableHeight(), true, this);
    }
    
    private int getImageWidth() {
        return MenuScreen2.contentWidth;
    }
    
    protected int getAvailableHeight() {
        return getContentBottom()-(getContentTop()+MenuScreen2.scrollBase);
    }
    
    protected void onBack() {
        super.onBack();
        clearPhoto();
    }
    
    protected void paintTitle(Graphics g) {
        OverlayScreen.paintTitleBarWithLine(g, super.title, false);
    }

    protected void paintItems(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if(photo != null) {
            int height = getContentBottom()-getContentTop();
            int y = getContentTop()+(height>>1);
            g.drawImage(photo, GameScreen.centerX, y, Graphics.HCENTER|Graphics.VCENTER);
        }
    }
    
    public void onProgress(long id, char type, short progress, short max) {
        if(type != 'F') {
            return;
        }
        OverlayScreen.progressMax = max;
        advanceProgress();
    }
    
    public void onImageLoaded(long id, Image image, char type) {
        // Results for any id other than the latest requested one are ignored, so a slow earlier
        // load cannot replace the current photo.
        if(id != photoId || type != 'F') {
            return;
        }
        photo = image;
        stopProgress();
        repaint();
    }
    
    public void clearPhoto() {
        photo = null;
    }
}
