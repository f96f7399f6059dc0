/**
 * Sends a byte array to Main.connection in numbered chunks on its own thread, which the
 * constructor starts. Each instance takes the next value of a shared static counter as its upload
 * id and writes it as text into resultIds[slot] before the thread runs, so the message line sent
 * after the last chunk names the same id as the chunk headers. The host screen's progress is
 * started with the chunk count, advanced after each chunk and stopped at the end; a failure skips
 * both the stop and the message line.
 */
public class ChunkUploader implements Runnable {
    private static volatile short nextId = (short) 0;
    byte[] data;
    private short id = (short) 0;
    private String[] resultIds;
    private OverlayScreen host;

    public ChunkUploader(byte[] data, String[] resultIds, int slot, OverlayScreen host) {
        this.data = data;
        this.id = nextId;
        this.resultIds = resultIds;
        this.host = host;
        resultIds[slot] = String.valueOf(this.id);
        nextId = (short) (nextId + 1);
        new Thread(this).start();
    }

    public void run() {
        try {
            // Count how many chunks of chunkSize bytes the data needs.
            int tick = 0;
            int chunks = 0;
            int chunkSize = GameScreen.getUploadChunkSize();
            int i = 0;
            // The count rounds up: 2500 bytes with chunk size 1000 give two full chunks and a 500
            // byte remainder, three in all; an empty array gives none, so only the message line is
            // sent.
            while (i < this.data.length) {
                tick++;
                if (tick >= chunkSize) {
                    tick = 0;
                    chunks++;
                }
                i++;
            }
            if (tick > 0) {
                chunks++;
            }
            int offset = 0;
            this.host.startProgress(chunks);
            for (int j = 0; j < chunks; j++) {
                offset = j * chunkSize;
                int l = chunkSize;
                if (offset + l >= this.data.length) {
                    l = this.data.length - offset;
                }
                // Header: type, upload id, total length, chunk count, chunk index, chunk length.
                ByteStream stream = new ByteStream(l + 16);
                stream.writeShort((short) 0);
                stream.writeShort(this.id);
                stream.writeInt(this.data.length);
                stream.writeShort((short) chunks);
                stream.writeShort((short) j);
                stream.writeInt(l);
                stream.writeBytes(this.data, offset, l);
                Main.connection.sendBytes(stream.getBytes());
                this.host.advanceProgress();
            }
            this.host.stopProgress();
            // The message line (tag, caption, upload id) goes out only after every chunk is sent.
            Main.connection.sendArray(this.resultIds);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
