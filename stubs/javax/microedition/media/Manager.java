package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, which it shadows: target/classes
 * comes first on the class path and the app runs with --appclassloader system. These machines
 * have no sound device and the emulator has no camera, so createPlayer(InputStream, type) returns
 * a silent player (StandInPlayer); createPlayer("capture://...") returns a camera player whose
 * VideoControl snapshot is the picture file named by the system property "camera", or a bundled
 * sample picture when that is unset (CameraControl); playTone only checks its arguments. The
 * static members keep the signatures of microemu-midp's Manager (its tone player calls playTone).
 */
public final class Manager {
    private static final String CAPTURE = "capture://";
    private static final String CAMERA_TYPE = "video/raw";
    private static final String[] CAMERA_DEVICES = {"image", "video", "camera"};
    private static final String[] SOUND_TYPES = {"audio/x-wav", "audio/wav", "audio/basic", "audio/mpeg",
            "audio/midi", "audio/amr"};

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null) {
            String[] all = new String[SOUND_TYPES.length + 1];
            System.arraycopy(SOUND_TYPES, 0, all, 0, SOUND_TYPES.length);
            all[SOUND_TYPES.length] = CAMERA_TYPE;
            return all;
        }
        if (protocol.equals("capture")) {
            return new String[] {CAMERA_TYPE};
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || contentType.equals(CAMERA_TYPE)) {
            return new String[] {"capture"};
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (locator.startsWith(CAPTURE)) {
            String device = locator.substring(CAPTURE.length());
            if (device.indexOf('?') >= 0) {
                device = device.substring(0, device.indexOf('?'));
            }
            for (int i = 0; i < CAMERA_DEVICES.length; i++) {
                if (CAMERA_DEVICES[i].equals(device)) {
                    return new StandInPlayer(CAMERA_TYPE, true,
                            new Control[] {new CameraControl(System.getProperty("camera"))});
                }
            }
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            clip.write(buffer, 0, n);
        }
        if (type == null) {
            type = guessType(new String(clip.toByteArray(), 0, Math.min(clip.size(), 5), "ISO-8859-1"));
        }
        for (int i = 0; i < SOUND_TYPES.length; i++) {
            if (SOUND_TYPES[i].equals(type)) {
                return new StandInPlayer(type, false, new Control[] {new SilentVolume()});
            }
        }
        throw new MediaException("unsupported content type " + type);
    }

    private static String guessType(String head) {
        if (head.startsWith("RIFF")) {
            return "audio/x-wav";
        }
        if (head.startsWith("MThd")) {
            return "audio/midi";
        }
        if (head.startsWith("#!AMR")) {
            return "audio/amr";
        }
        if (head.startsWith(".snd")) {
            return "audio/basic";
        }
        if (head.startsWith("ID3")) {
            return "audio/mpeg";
        }
        return null;
    }

    /** Plays nothing: there is no sound device. Checks the arguments as a real device would. */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        if (note < 0 || note > 127 || duration <= 0) {
            throw new IllegalArgumentException("note " + note + ", duration " + duration);
        }
    }
}
