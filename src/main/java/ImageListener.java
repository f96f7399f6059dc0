import javax.microedition.lcdui.Image;

/**
 * Receives the chunks and the result of an ImageLoader request, on the dispatcher thread; an
 * image already cached goes to onImageLoaded at once, inside the load call. Implementations
 * compare the id and the type before using them.
 */
public interface ImageListener {
    /**
     * part is the 0-based index of the chunk just received, out of total.
     */
    void onProgress(long id, char type, short part, short total);

    void onImageLoaded(long id, Image image, char type);
}
