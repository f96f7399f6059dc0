/*
 * Holds the application's images in public static fields that other screens read directly.
 * loadImages fills them: two optional images come from Base64 text in the record store under the
 * keys ICO and EMO, the rest come from bundled PNG resources, and two are derived from others (a
 * greyscale envelope and a translucent strip the width of the screen). getCachedImage builds one
 * more image lazily from imageData. loadImages must run after GameScreen.screenWidth is set,
 * because the strip takes its width from it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageBank {
    public static int[] sizes = new int[3];
    public static Image backgroundImage;
    public static byte[] imageData;
    public static Image portraitImage;
    public static Image cameraImage;
    public static Image transparentImage;
    public static Image portrait;
    public static Image camera;
    public static Image plusIcon;
    public static Image speechBubble;
    public static Image rightArrow;
    public static Image rightArrowDouble;
    public static Image envelope;
    public static Image envelopeGreyscale;
    public static Image mobilePhone;
    public static Image phoneBook;
    public static Image subtractIcon;
    public static Image musicNote;
    public static Image miniLogo;
    public static Image bust;
    public static Image asterix;
    public static Image searchIcon;
    public static Image cityIcon;
    public static Image heartIcon;
    public static Image tickIcon;
    public static Image crossIcon;
    public static Image ellipseIcon;
    /**
     * loadImages fills these slots in the order of the state resources: 0 sending, 1 sent, 2
     * failed, 3 delivered, 4 read.
     */
    public static Image[] messageStateImages = new Image[5];
    public static int lastIndex = -1;
    public static Image titleLogo;
    public static Image iconImage;
    public static Image emoticonImage;
    /**
     * loadImages sets slots 11, 21 and 22 of this table.
     */
    public static Image[] emojiImages = new Image[51];
    public static Image[] tabImages = new Image[11];
    public static Hashtable imageCacheByName = new Hashtable();
    public static Hashtable imageCacheByKey = new Hashtable();
    public static Image[] faceImages = new Image[36];
    private static Image cachedImage;
    
    public ImageBank() {
    }
    
    /**
     * Decodes imageData on the first call only; later calls return the same image even if
     * imageData has changed since. imageData must be set before the first call, and the decode
     * runs between RecordStorage.openGoStream and closeGoStream.
     */
    public static Image getCachedImage() {
        if(cachedImage != null) {
            return cachedImage;
        }
        RecordStorage.openGoStream();
        cachedImage = Image.createImage(ImageBank.imageData, 0, ImageBank.imageData.length);
        RecordStorage.closeGoStream();
        return cachedImage;
    }
    
    public static void loadImages() {
        String string = Main.recordStore.getString("ICO");
        // A missing value or a single space means there is no stored icon. In that case the field
        // is set to null, so an earlier icon does not stay, and GameScreen.scaleY is set to 12.
        if((string != null) && !string.equals(" ")) {
            byte[] iconBytes = Base64.decodeString(string);
            ImageBank.iconImage = Image.createImage(iconBytes, 0, iconBytes.length);
        } else {
            GameScreen.scaleY = 12;
            ImageBank.iconImage = null;
        }
        string = Main.recordStore.getString("EMO");
        // The same rule applies to the emoticon image, with GameScreen.scaleX set to 30 when it is
        // absent.
        if((string != null) && !string.equals(" ")) {
            byte[] emoticonBytes = Base64.decodeString(string);
            ImageBank.emoticonImage = Image.createImage(emoticonBytes, 0, emoticonBytes.length);
        } else {
            GameScreen.scaleX = 30;
            ImageBank.emoticonImage = null;
        }
        
        // One catch covers the whole list. If a resource fails to load, it and every field
        // assigned after it keep their previous values, while the fields before it are already
        // set.
        try {
            ImageBank.titleLogo = Image.createImage("/titleLogo.png");
            ImageBank.backgroundImage = Image.createImage("/background.png");
            ImageBank.portrait = Image.createImage("/portrait.png");
            ImageBank.camera = Image.createImage("/camera.png");
            ImageBank.plusIcon = Image.createImage("/plus.png");
            ImageBank.mobilePhone = Image.createImage("/mobilePhone.png");
            ImageBank.phoneBook = Image.createImage("/phoneBook.png");
            ImageBank.subtractIcon = Image.createImage("/subtract.png");
            ImageBank.musicNote = Image.createImage("/musicNote.png");
            ImageBank.speechBubble = Image.createImage("/speechBubble.png");
            ImageBank.miniLogo = Image.createImage("/miniLogo.png");
            ImageBank.rightArrow = Image.createImage("/rightArrow.png");
            ImageBank.rightArrowDouble = Image.createImage("/rightArrowDouble.png");
            ImageBank.bust = Image.createImage("/bust.png");
            ImageBank.envelope = Image.createImage("/envelope.png");
            // This must follow the envelope load, because the greyscale copy is derived from its
            // pixels.
            ImageBank.envelopeGreyscale = ImageBank.toGreyscale(ImageBank.envelope);
            ImageBank.asterix = Image.createImage("/asterix.png");
            ImageBank.tickIcon = Image.createImage("/tick.png");
            ImageBank.crossIcon = Image.createImage("/cross.png");
            ImageBank.ellipseIcon = Image.createImage("/ellipse.png");
            ImageBank.searchIcon = Image.createImage("/search.png");
            ImageBank.heartIcon = Image.createImage("/heart.png");
            ImageBank.cityIcon = Image.createImage("/city.png");
            ImageBank.messageStateImages[0] = Image.createImage("/state_sending.png");
            ImageBank.messageStateImages[1] = Image.createImage("/state_sent.png");
            ImageBank.messageStateImages[2] = Image.createImage("/state_failed.png");
            ImageBank.messageStateImages[3] = Image.createImage("/state_delivered.png");
            ImageBank.messageStateImages[4] = Image.createImage("/state_read.png");
            // Slot 11 shares the plus icon object rather than holding a separate copy.
            ImageBank.emojiImages[11] = ImageBank.plusIcon;
            // FileBrowser draws slot 21 beside files and slot 22 beside folders.
            ImageBank.emojiImages[21] = Image.createImage("/file.png");
            ImageBank.emojiImages[22] = Image.createImage("/folder.png");
            ImageBank.transparentImage = ImageBank.createTransparentImage();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
    }
    
    /**
     * Builds a strip screenWidth wide and 10 pixels high in which every pixel is ARGB 0x99000000,
     * which is black at alpha 153 of 255 (60 percent opaque). The true flag keeps that alpha.
     */
    public static Image createTransparentImage() {
        int[] pixels = new int[GameScreen.screenWidth * 10];
        for(int i = 0; i < pixels.length; i++) {
            pixels[i] = 0x99000000;
        }
        return Image.createRGBImage(pixels, GameScreen.screenWidth, 10, true);
    }
    
    public static Image toGreyscale(Image image) {
        int[] pixels = new int[image.getHeight() * image.getWidth()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for(int i = 0; i < pixels.length; i++) {
            // The shift is signed, so for alpha 0x80 and above this value is negative. Shifting it
            // left by 24 again below drops the extra bits and restores the same top byte.
            int alpha = (pixels[i]&0xff000000) >> 24;
            int red = (pixels[i]&0xff0000) >> 16;
            int green = (pixels[i]&0xff00) >> 8;
            int blue = pixels[i]&0xff;
            // A weighted sum with integer division per term. Pixel 0xFF204080 has red 32, green 64
            // and blue 128, giving 9 + 37 + 14 = 60, so it becomes 0xFF3C3C3C.
            int intensity = red * 299 / 1000 + green * 587 / 1000 + blue * 114 / 1000;
            pixels[i] = (alpha << 24) + (intensity << 16) + (intensity << 8) + intensity;
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }
}
