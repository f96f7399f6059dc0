package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * JSR-135 (MMAPI) VideoControl API, which no served MicroEmulator jar has. Only the members
 * CameraCanvas calls are declared, with the standard constant value; the camera stand-in in
 * javax.microedition.media implements it.
 */
public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
