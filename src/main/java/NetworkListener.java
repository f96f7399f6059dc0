/**
 * Callbacks of FileBrowser: a file was created, or a file was read.
 */
public interface NetworkListener
{
    public void onFileCreated(String path, String fileName);
    public void onFileRead(String path, String fileName, byte[] data);
}
