package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a phone camera's VideoControl (the emulator has no camera). The direct-video
 * preview area on the Canvas is kept as the app sets it, but nothing is drawn into it. Every
 * snapshot, whatever image type is asked for, is the bytes of the picture file given to the
 * constructor (the stand-in Manager passes the system property "camera"), or of the bundled
 * sample-photo.png beside this class when that is null.
 */
final class CameraControl implements VideoControl {
    private final String picturePath;
    private Canvas canvas;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible;

    CameraControl(String picturePath) {
        this.picturePath = picturePath;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (canvas != null) {
            throw new IllegalStateException("display mode already set");
        }
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas is supported");
        }
        canvas = (Canvas) arg;
        width = canvas.getWidth();
        height = canvas.getHeight();
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        checkDisplay();
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        checkDisplay();
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("display size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        checkDisplay();
        if (fullScreenMode) {
            x = 0;
            y = 0;
            width = canvas.getWidth();
            height = canvas.getHeight();
        }
    }

    public void setVisible(boolean visible) {
        checkDisplay();
        this.visible = visible;
    }

    public int getDisplayHeight() {
        checkDisplay();
        return height;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            InputStream in = picturePath == null ? CameraControl.class.getResourceAsStream("sample-photo.png")
                    : new FileInputStream(picturePath);
            if (in == null) {
                throw new IOException("sample-photo.png is not on the class path");
            }
            try {
                ByteArrayOutputStream picture = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    picture.write(buffer, 0, n);
                }
                return picture.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MediaException("camera picture " + picturePath + ": " + e);
        }
    }

    private void checkDisplay() {
        if (canvas == null) {
            throw new IllegalStateException("initDisplayMode was not called");
        }
    }
}
