import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The three alert sounds from the /go resource: slot 0 new message, 1 notification, 2 news. Only
 * one clip plays at a time.
 */
public final class Assets {

    private static byte[][] sounds = new byte[3][];
    private static Player player;
    /** 0-100, as VolumeControl takes it. */
    private static int volume = 66;

    public static void setData(byte slot, byte[] data) {
        sounds[slot] = data;
    }

    public static synchronized void setVolume(int level) {
        volume = level;
    }

    /**
     * Plays the slot when the sound alert is on. The callers check the alert for the event
     * itself; this checks the sound setting shared by all of them.
     */
    public static synchronized void play(byte slot) {
        byte[] data = sounds[slot];
        if (!Main.session.alertSound || data == null) {
            return;
        }
        deallocate();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), getContentType(data));
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            deallocate();
        }
    }

    /**
     * Closes the current player, so the audio device is free, e.g. for the camera.
     */
    public static synchronized void deallocate() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * The format is read from the first bytes; null lets Manager decide for other data.
     */
    private static String getContentType(byte[] data) {
        if (startsWith(data, "RIFF")) {
            return "audio/x-wav";
        } else if (startsWith(data, "MThd")) {
            return "audio/midi";
        } else if (startsWith(data, "#!AMR")) {
            return "audio/amr";
        }
        return null;
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
