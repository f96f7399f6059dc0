import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * A frame in either direction is one type byte (0 binary, 1 text), a 4-byte big-endian length,
 * then the body. getConnectionState holds the state: -1 access refused, 0 disconnected, 1
 * connecting, 2 connected.
 */
public final class ServerConnection2 extends ServerConnection {
  private DataInputStream input;
  private DataOutputStream output;

  private StreamConnection streamConnection;
  private Timer timeoutTimer;
  private static byte maxReadAttempts = 10;

  private boolean stopRequested;
  private String url;

  public ServerConnection2(String url) {
    this.url = url;
  }

  /**
   * Synchronized so that a flag set from one thread is seen by the connection thread.
   */
  public synchronized void setStopRequested(boolean stop) {
    stopRequested = stop;
  }

  public synchronized boolean isStopRequested() {
    return stopRequested;
  }

  public void run() {
    // Reset stop flag.
    setStopRequested(false);
    if(isStopRequested()) return;

    // Establish the connection.
    connect();
    if(isStopRequested()) {
      close();
      return;
    }

    switch(getConnectionState()) {
      case -1:
        // The device is blocking network access, not much we can do.
        OverlayScreen.showFatalError("Error", "You must allow network access to use Friendura. Please restart Friendura and allow network access.");
        return;

      case 0:
        // The device couldn't connect, try again.
        reconnectLater();
        return;

      default:
        // Start a connection thread if we successfully created a new connection.
        MessageDispatcher dispatcher = new MessageDispatcher(this);
        dispatcher.start();
        sendLine("alpha");
        Main.showCurrentScreen();

        // The loop ends once a read failure, a send failure or disconnect drops the state from 2.
        while(getConnectionState() == 2) {
          // Receive a packet from the server.
          ConnectionPart header = readHeader(input);

          // Reconnect if we encounter an error reading the header.
          if(header == null) {
            setConnectionState((byte) 0);
            break;
          }

          // Blocking call to receive the body.
          byte[] body = readBody(header, input);

          // Reconnect if we encounter an error reading the body.
          if(body == null) {
            setConnectionState((byte) 0);
            break;
          }

          // Binary body.
          if(header.type == 0) {
            synchronized(lock) {
              // Queued under lock. notifyAll wakes any thread waiting on lock for the next
              // message.
              enqueueBytes(body);
              lock.notifyAll();
            }
          }

          // Text body.
          else if(header.type == 1) {
            synchronized(lock) {
              enqueue(ServerConnection.decodeUtf8(body));
              lock.notifyAll();
            }
          }
        }

        // The connection was lost or closed.
        dispatcher.setRunning(false);
        // Waits for the old dispatcher to end before reconnecting.
        try { dispatcher.join(); }
        catch (Exception e) { e.printStackTrace(); }
        reconnectLater();
        break;
    }
  }

  public void reconnectLater() {
    // Give up if a stop was requested.
    if(isStopRequested()) return;

    // Reconnect from the current thread.
    close();
    // close() sets the stop flag, which run() clears again when the next connection starts. The
    // 2.5 second pause spaces out retries.
    try { Thread.sleep(2500); }
    catch(Throwable t) { }
    Main.connect();
  }

  public void close() {
    disconnect(false);
  }

  public void disconnect(boolean saveSettings) {
    // close() passes false, which sets the stop flag. Passing true clears it.
    setStopRequested(! saveSettings);
    try { if(timeoutTimer != null) timeoutTimer.cancel(); }
    catch (Throwable t) { t.printStackTrace(); }
    // Ignore everything if already disconnected and closed. A read or send failure sets 0 with the
    // socket still open, so that is closed here.
    if(getConnectionState() == 0 && streamConnection == null) return;

    // Disconnect the socket.
    try {
      // Closes in order: input, then output (flushed first), then the connection. If one close
      // throws, the rest are skipped and the state is not reset to 0.
      if(input != null) {
        input.close();
        input = null;
      }
      if(output != null) {
        output.flush();
        output.close();
        output = null;
      }
      if(streamConnection != null) {
        streamConnection.close();
        streamConnection = null;
      }
      setConnectionState((byte) 0);
    } catch(IOException e) { }
  }

  public String getSocketOptions() {
    try {
      // A non-socket connection fails the cast and a null connection throws. Either way "e" is
      // returned.
      int delay = ((SocketConnection) streamConnection).getSocketOption(SocketConnection.DELAY);
      int linger = ((SocketConnection) streamConnection).getSocketOption(SocketConnection.LINGER);
      int keepAlive = ((SocketConnection) streamConnection).getSocketOption(SocketConnection.KEEPALIVE);
      return "delay: " + delay + "\nlinger: " + linger + "\nkeepAlive: " + keepAlive;
    }
    catch(Exception e) { }
    return "e";
  }

  private void connect() {
    try {
      setConnectionState((byte) 1);
      // The state is 1 while opening and becomes 2 only after both streams open. A
      // SecurityException, raised when network access is refused, gives -1. Any other failure
      // gives 0 and calls nextServer.
      streamConnection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
      timeoutTimer = new Timer();
      // ReconnectTask runs after 30 seconds unless disconnect cancels the timer first.
      timeoutTimer.schedule(new ReconnectTask(), 30000);
      input = streamConnection.openDataInputStream();
      output = streamConnection.openDataOutputStream();
      setConnectionState((byte) 2);
    }
    catch (SecurityException e) { setConnectionState((byte) -1); }
    catch (Exception e) { setConnectionState((byte) 0); nextServer(); }
  }

  /**
   * Synchronized together with sendBytes, so frames from different threads never interleave on
   * output. Any failure, including a null output, sets the state to 0.
   */
  public synchronized void sendLine(String line) {
    try {
      byte[] body = encodeUtf8(line);
      output.writeByte(1);
      output.writeInt(body.length);
      output.write(body);
      output.flush();
    }
    catch(Throwable e) {
      setConnectionState((byte) 0);
    }
  }

  public synchronized void sendBytes(byte[] body) {
    try {
      output.writeByte(0);
      output.writeInt(body.length);
      output.write(body);
      output.flush();
    }
    catch(Throwable e) {
      setConnectionState((byte) 0);
    }
  }

  private ConnectionPart readHeader(DataInputStream in) {
    // Buffer to hold the header.
    byte[] header = new byte[5];
    // The header is 5 bytes: a type byte, then a 4-byte length.
    int pos = 0;
    // Type and length of body.
    ConnectionPart readHeader = new ConnectionPart(this);
    try {
      // Blocking call to read header.
      while(pos < header.length) {
        int result = readByte(in);
        // Return null if header cannot be fully read.
        if(result == -1) return null;
        header[pos++] = (byte) result;
        }

      // Read header values.
      ByteStream readHeaderStream = new ByteStream(header);
      readHeader.type = readHeaderStream.readByte();
      readHeader.length = readHeaderStream.readInt();
    } catch(Exception e) { return null; }

    // Return header.
    return readHeader;
  }

  private byte[] readBody(ConnectionPart header, DataInputStream in) {
    // A negative length cannot describe a body.
    if(header.length < 0) return null;

    // Buffer to hold the body.
    byte[] body;
    // A very large announced length can fail allocation. The Throwable catch turns that into null,
    // and run() then reconnects.
    try { body = new byte[header.length]; }
    catch(Throwable e) { return null; }
    int pos = 0;

    try {
      // Blocking call to read body.
      while(pos < body.length) {
        int result = readByte(in);
        // Return null if body cannot be fully read.
        if(result == -1) return null;
        body[pos++] = (byte) result;
      }
    } catch(Throwable e) { return null; }

    // Return body.
    return body;
  }

  private int readByte(DataInputStream in) {
    int result = -1;
    byte readAttempt = 0;

    try {
      // A -1 from read is retried up to maxReadAttempts (10) times before it counts as the end. An
      // exception ends reading at once.
      while(readAttempt < maxReadAttempts) {
        result = in.read();
        // Return successful read.
        if(result != -1) return result;
          readAttempt++;
      }
    } catch(Exception e) { }

    // Reached maximum attempts with no success, return -1.
    return -1;
  }
}
