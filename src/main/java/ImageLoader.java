import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Requests images from the server with IG and rebuilds them from the binary chunks. Finished
 * images stay in ImageBank.imageCacheByKey under the type char followed by the id, e.g. "P42".
 */
public final class ImageLoader {

    /** Listeners per key, waiting for an image that is not complete yet. */
    private static Hashtable listeners = new Hashtable();
    /** The connection each pending key was requested on; a new connection asks again. */
    private static Hashtable requests = new Hashtable();
    /** Partly received images per key. */
    private static Hashtable transfers = new Hashtable();

    private static String getKey(long id, char type) {
        return type + String.valueOf(id);
    }

    /**
     * Cache lookup only: never blocks and never sends. Null when the image is not loaded yet.
     */
    public static Image getCached(long id, char type) {
        return (Image) ImageBank.imageCacheByKey.get(getKey(id, type));
    }

    /**
     * Requests an image whose size the server already knows ('P' is the UA thumbnail size). The
     * size char and the flag do not change the request.
     */
    public static void load(long id, char type, char size, boolean flag, ImageListener listener) {
        request(id, type, 0, 0, listener);
    }

    /**
     * Requests an image scaled to fit maxWidth x maxHeight. The flags do not change the request.
     */
    public static void load(long id, char type, boolean flag, int maxWidth, int maxHeight,
            boolean flag2, ImageListener listener) {
        request(id, type, maxWidth, maxHeight, listener);
    }

    /**
     * A cached image is handed to the listener at once. Otherwise the listener waits for the
     * chunks, and IG is sent unless the key was already requested on the current connection.
     */
    private static void request(long id, char type, int width, int height, ImageListener listener) {
        // Id 0 means there is no picture.
        if (id == 0) {
            return;
        }
        String key = getKey(id, type);
        Image image;
        boolean send = false;
        synchronized (listeners) {
            image = (Image) ImageBank.imageCacheByKey.get(key);
            if (image == null) {
                Vector waiting = (Vector) listeners.get(key);
                if (waiting == null) {
                    waiting = new Vector(1);
                    listeners.put(key, waiting);
                }
                if (!waiting.contains(listener)) {
                    waiting.addElement(listener);
                }
                // Sent only while connected. A request made on a lost connection is made again,
                // and its chunks start over.
                if (Main.connection != null && Main.connection.getConnectionState() == 2
                        && requests.get(key) != Main.connection) {
                    requests.put(key, Main.connection);
                    transfers.remove(key);
                    send = true;
                }
            }
        }
        if (image != null) {
            listener.onImageLoaded(id, image, type);
        } else if (send) {
            Main.connection.sendArray(new String[] {"IG", String.valueOf(id), String.valueOf(type),
                    String.valueOf(width), String.valueOf(height)});
        }
    }

    /**
     * Stores one chunk. Chunks may come in any order; every chunk except the last has the same
     * length, so a chunk starts at part times its length and the last one ends the image. When
     * every part has arrived the image is decoded, cached and passed to the listeners of its key,
     * which are then dropped.
     */
    public static void onChunkReceived(long id, char type, short part, short total, int totalSize,
            byte[] data) {
        String key = getKey(id, type);
        Vector waiting;
        byte[] complete = null;
        synchronized (listeners) {
            Transfer transfer = (Transfer) transfers.get(key);
            if (transfer == null || transfer.data.length != totalSize || transfer.received.length != total) {
                transfer = new Transfer(totalSize, total);
                transfers.put(key, transfer);
            }
            int offset = (part == total - 1) ? totalSize - data.length : part * data.length;
            System.arraycopy(data, 0, transfer.data, offset, data.length);
            // A repeated part is copied again but counted once.
            if (!transfer.received[part]) {
                transfer.received[part] = true;
                transfer.count++;
            }
            if (transfer.count == total) {
                complete = transfer.data;
                transfers.remove(key);
                requests.remove(key);
            }
            waiting = (Vector) listeners.get(key);
            if (waiting != null) {
                // Callbacks run on a copy, outside the lock.
                Vector copy = new Vector(waiting.size());
                for (int i = 0; i < waiting.size(); i++) {
                    copy.addElement(waiting.elementAt(i));
                }
                waiting = copy;
            }
        }

        if (waiting != null) {
            for (int i = 0; i < waiting.size(); i++) {
                ((ImageListener) waiting.elementAt(i)).onProgress(id, type, part, total);
            }
        }
        if (complete == null) {
            return;
        }

        Image image = null;
        try {
            image = Image.createImage(complete, 0, complete.length);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        synchronized (listeners) {
            listeners.remove(key);
            // Data that cannot be decoded is dropped, so a later request asks again.
            if (image != null) {
                ImageBank.imageCacheByKey.put(key, image);
            }
        }
        if (image != null && waiting != null) {
            for (int i = 0; i < waiting.size(); i++) {
                ((ImageListener) waiting.elementAt(i)).onImageLoaded(id, image, type);
            }
        }
    }

    /**
     * The buffer of one image being received and the parts that have arrived.
     */
    private static final class Transfer {
        byte[] data;
        boolean[] received;
        int count;

        Transfer(int size, int parts) {
            data = new byte[size];
            received = new boolean[parts];
        }
    }
}
