/*
 * Shows a camera preview through MMAPI and takes one still picture. open stores the return screen
 * and callback, tries three capture locators in turn, shows this canvas, waits for the player to
 * realize, fits the preview between the title bar and the soft keys, and starts it. The select key
 * runs run on a new thread, which tries up to three snapshot encodings, closes the camera and
 * shows the picture in Main.infoScreen with this canvas as its handler. onConfirm hands the bytes
 * to the callback, and onCancel reopens the camera. Player, control, callback and photo bytes are
 * static, so all sessions share them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas implements DialogActions, Refreshable, Runnable, CommandListener {
    /**
     * The one instance; the static initializer registers it with RefreshTask so refresh is called
     * on each tick.
     */
    public static CameraCanvas instance = new CameraCanvas();
    private static VideoControl videoControl;
    private static Player player;
    public static int repaintCount = 0;
    private static DataListener callback;
    private static MenuScreen2 returnScreen;
    /**
     * Volatile because keyPressed sets it on the event thread and run clears it on the capture
     * thread.
     */
    private static volatile boolean capturing = false;
    private static byte[] photoData;

    static {
        RefreshTask.addUpdatable(instance);
    }

    public void refresh() {
        // Only the first three ticks after open repaint, and open resets the count.
        if (repaintCount < 3) {
            instance.repaint();
            instance.serviceRepaints();
            repaintCount++;
        }
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
    }

    public static void open(MenuScreen2 _returnScreen,
            final DataListener _callback) {
        callback = _callback;
        returnScreen = _returnScreen;
        repaintCount = 0;
        SnapshotEncoding.getSnapshotEncoding(); // caches the encoding

        Assets.deallocate();
        try {
            // try the known capture locators in turn
            try {
                // createPlayer throws for an unsupported locator; the failure is swallowed, player
                // stays null, and the next locator is tried.
                player = Manager.createPlayer("capture://image");
            } catch (Exception e) {

            }
            if (player == null) {
                try {
                    player = Manager.createPlayer("capture://video");
                } catch (Exception e) {
                }

            }
            if (player == null) {
                try {
                    player = Manager.createPlayer("capture://camera");
                } catch (Exception e) {

                }
            }

            if (player != null) {
                // The canvas is made current before the video is bound to it below with
                // USE_DIRECT_VIDEO.
                GameScreen.showDisplayable(instance);

                player.realize();
                // Polls every half second until the player reports REALIZED.
                while (player.getState() != Player.REALIZED) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                }

                // Set up only when null. close() clears it, so each open builds a fresh control.
                if (videoControl == null) {
                    videoControl = (VideoControl) player
                            .getControl("javax.microedition.media.control.VideoControl");
                    videoControl.initDisplayMode(
                            VideoControl.USE_DIRECT_VIDEO, instance);
                    try {
                        // The preview height is the screen height minus the title font and soft
                        // key font heights; e.g. a 320-pixel screen with fonts of 20 and 18 gives
                        // 282, and with centerY 160 the preview starts at y = 160 - 141 = 19.
                        videoControl.setDisplaySize(GameScreen.screenWidth,
                                GameScreen.screenHeight
                                        - (Theme.titleFont.getHeight() + Theme.softKeyFont
                                                .getHeight()));
                        int y = GameScreen.centerY
                                - (videoControl.getDisplayHeight() >> 1);
                        videoControl.setDisplayLocation(0, y);
                    } catch (MediaException me) {
                        // If the device rejects the size or location, the preview falls back to
                        // full screen.
                        videoControl.setDisplayFullScreen(true);
                    }
                    videoControl.setVisible(true);
                }

                player.start();
            } else {
                showError("Your phone is not able to take pictures in Friendura. Try take a picture before starting Friendura, save it and send it from your gallery instead.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError("Your camera had an error: " + e.getMessage());
        }
    }

    /**
     * The return screen is shown first and the callback told of the close, then the info overlay
     * is shown on top.
     */
    private static void showError(String message) {
        GameScreen.showScene(returnScreen);
        callback.onClosed();
        OverlayScreen.showInfo("Friendura", message);
    }

    private CameraCanvas() {
        // Full screen before open measures it for the preview; paint sets it again.
        setFullScreenMode(true);
    }

    /**
     * Paints black, then the title bar and the Capture and Back soft keys, then resets the
     * translation and clips to the area below the title bar. Exceptions are swallowed so a paint
     * failure never leaves this method.
     */
    public void paint(Graphics g) {
        try {
            setFullScreenMode(true);

            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            OverlayScreen.paintTitleBar(g, "Friendura");
            g.translate(0, MenuScreen2.softKeyY);
            MenuScreen2.drawSoftKeys(g, "Capture",
                    "Back", false);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, MenuScreen2.titleBarHeight,
                    GameScreen.screenWidth, MenuScreen2.softKeyY);
        } catch (Exception e) {
        }
    }

    /**
     * Taps in the soft key row map to the left soft key when left of centerX and to the right soft
     * key when right of it; a tap exactly on centerX does nothing. Taps anywhere above the row act
     * as the left key, which captures.
     */
    protected void pointerPressed(int x, int y) {
        if (y >= MenuScreen2.softKeyY) {
            if (x < GameScreen.centerX) {
                keyPressed(GameScreen.softKeyLeft);
            } else if (x > GameScreen.centerX) {
                keyPressed(GameScreen.softKeyRight);
            }
        } else {
            keyPressed(GameScreen.softKeyLeft);
        }
    }

    /**
     * OK commands act as the left soft key and BACK as the right, so both go through keyPressed.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            keyPressed(GameScreen.softKeyLeft);
        } else if (c.getCommandType() == Command.BACK) {
            keyPressed(GameScreen.softKeyRight);
        }
    }

    protected void keyPressed(int keyCode) {
        int gameCode = 0;
        try {
            // getGameAction can throw for some key codes; gameCode then stays 0 and only the raw
            // code is checked.
            gameCode = getGameAction(keyCode);
        } catch (Throwable err) {
        }

        repaint();
        // The cancel key leaves the camera. The select key starts a capture thread, and capturing
        // allows only one at a time.
        if (GameScreen.isCancelKey(keyCode, gameCode)) {
            close();
            GameScreen.showScene(returnScreen);
            callback.onClosed();
        } else if (!capturing
            && (GameScreen.isSelectKey(keyCode, gameCode))) {
            capturing = true;
                // Create and start the thread
            Thread thread = new Thread(this);
            thread.start();
        }
    }
        
    private void close() {
        // Failures while closing are ignored. The references are cleared so the next open
        // reopens the camera.
        try {
            player.close();
            videoControl.setVisible(false);
        } catch (Exception ex) {
        }
        player = null;
        videoControl = null;
        System.gc();
    }

    /**
     * Tries the cached encoding with "&quality=normal", then the plain encoding, then null, which
     * MMAPI treats as the default encoding; each failure is swallowed and leaves photoData null.
     */
    public void run() {
        photoData = null;
        try {
            photoData = videoControl.getSnapshot(SnapshotEncoding.getSnapshotEncoding()
                + "&quality=normal");
        } catch (Throwable err) {
        }
        if (photoData == null) {
            try {
                photoData = videoControl.getSnapshot(SnapshotEncoding.getSnapshotEncoding());
            } catch (Throwable err) {
            }
        }
        if (photoData == null) {
            try {
                photoData = videoControl.getSnapshot(null);
            } catch (Throwable err) {

            }
        }
        if (player == null) {
            // The user left the camera during the snapshot, and keyPressed reported the close then.
            capturing = false;
            return;
        }
        close();

        if (photoData == null) {
            capturing = false;
            showError("Unable to capture photo.");
        } else {
            // The Use and Retake labels and the onConfirm and onCancel handlers below come from
            // this canvas as the dialog's handler.
            Main.infoScreen.setHandler(this);
            Main.infoScreen.open("Preview", "");
            Main.infoScreen.addItem(new ImageItem(Image
                .createImage(photoData, 0,
                        photoData.length)));
            // The dialog is already shown, so the picture added after it needs a repaint.
            Main.infoScreen.repaint();

            // Cleared only after the preview is built, so no second capture can start while the
            // dialog is being filled.
            capturing = false;
        }

    }

    public String getConfirmLabel() {
        return "Use";
    }

    public String getCancelLabel() {
        return "Retake";
    }

    /**
     * Returns to the saved screen before handing over the bytes; photoData is kept after the
     * hand-over.
     */
    public void onConfirm() {
        GameScreen.showScene(returnScreen);
        callback.onData(photoData);
    }

    /**
     * Drops the bytes and reopens with the same return screen and callback; because close cleared
     * player and videoControl, open builds both again.
     */
    public void onCancel() {
        photoData = null;
        open(returnScreen, callback);
    }
}
