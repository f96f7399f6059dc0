package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * JSR-135 (MMAPI) GUIControl API, which no served MicroEmulator jar has. Only the member the app
 * reaches through VideoControl is declared; the camera stand-in in javax.microedition.media
 * implements it.
 */
public interface GUIControl extends Control {
    Object initDisplayMode(int mode, Object arg);
}
