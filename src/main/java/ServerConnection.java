import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * This class wraps all data communication between client and server. It
 * inherits from Thread so that it can be started, stopped and used to queue
 * the messages received for the MessageDispatcher.
 */
public abstract class ServerConnection extends Thread {
	public static final char separator = "\u0001".charAt(0);
	public static Object lock = new Object();

	public static final Vector servers = new Vector();
	public static volatile int serverIndex;
	static {
		addServer("203.0.113.10:6557");
		addServer("s.talkwave.example:6557");
	}

	public static void nextServer() {
		synchronized (servers) {
			serverIndex--;
		}
	}

	public static String currentServer() {
		synchronized (servers) {
			if (serverIndex < 0) {
				return null;
			}
			return (String) servers.elementAt(serverIndex);
		}
	}

	public static void addServer(String server) {
		synchronized (servers) {
			String url = "socket://" + server;
			for (int i = 0; i < servers.size(); i++) {
				if (((String) servers.elementAt(i)).equals(url))
					return; // url found
			}

			servers.addElement(url);

			// switch!!
			serverIndex = servers.size() - 1;
		}
	}

	public Vector incomingQueue = new Vector();
	private byte connectionState = 0;

	/**
	 * Enqueue a received string for the dispatcher.
	 * 
	 * @param message
	 *            The message received.
	 */
	public void enqueue(String message) {
		synchronized (lock) {
			incomingQueue.addElement(message);
		}
	}

	/**
	 * Enqueue a received byte array for the dispatcher.
	 *
	 * @param message The message received.
	 */
	public void enqueueBytes(byte[] message) {
		synchronized (lock) {
			incomingQueue.addElement(message);
		}
	}

	/**
	 * Retrieve the next received item. This may be a String or byte array.
	 *
	 * @return The next item, or null if there isn't one.
	 */
	public Object dequeue() {
		synchronized (lock) {
			if (incomingQueue.isEmpty()) {
				return null;
			}

			Object result = incomingQueue.elementAt(0);
			incomingQueue.removeElementAt(0);
			return result;
		}
	}

	/**
	 * Tells whether there are outgoing messages waiting.
	 */
	public boolean hasPending() {
		synchronized (lock) {
			return !incomingQueue.isEmpty();
		}
	}

	/**
	 * Stops the connection
	 */
	abstract public void close();

	abstract public void sendLine(String data);

	abstract public void sendBytes(byte[] data);

	public void sendPair(String a, String b) {
		StringBuffer buffer = new StringBuffer(a.length() + b.length());
		buffer.append(a);
		buffer.append(separator);
		buffer.append(b);
		sendLine(buffer.toString());
	}

	public void sendTriple(String a, String b, String c) {
		StringBuffer buffer = new StringBuffer(a.length() + b.length() + c.length());
		buffer.append(a);
		buffer.append(separator);
		buffer.append(b);
		buffer.append(separator);
		buffer.append(c);
		sendLine(buffer.toString());
	}

	public void sendQuad(String a, String b, String c, String d) {
		StringBuffer buffer = new StringBuffer(a.length() + b.length()
				+ c.length() + d.length());
		buffer.append(a);
		buffer.append(separator);
		buffer.append(b);
		buffer.append(separator);
		buffer.append(c);
		buffer.append(separator);
		buffer.append(d);
		sendLine(buffer.toString());
	}

	public void sendSix(String a, String b, String c, String d, String e,
			String f) {
		StringBuffer buffer = new StringBuffer(a.length() + b.length()
				+ c.length() + d.length() + e.length() + f.length());
		buffer.append(a);
		buffer.append(separator);
		buffer.append(b);
		buffer.append(separator);
		buffer.append(c);
		buffer.append(separator);
		buffer.append(d);
		buffer.append(separator);
		buffer.append(e);
		buffer.append(separator);
		buffer.append(f);
		sendLine(buffer.toString());
	}

	public void sendArray(String[] items) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i] = TextUtil.replaceAll(items[i], "\u0001", " "); // replace
																	// \u0001
																	// with
																	// a normal
																	// space
			}

			buffer.append(items[i]);
			if (i != items.length - 1) {
				buffer.append(separator);
			}
		}

		sendLine(buffer.toString());
	}

	public byte getConnectionState() {
		return connectionState;
	}
	
	public abstract String getSocketOptions();
	
	public void setConnectionState(byte connectionState) {
		this.connectionState = connectionState;
	}

	// encodes a string as UTF-8, writing the zero character as two bytes
	public static byte[] encodeUtf8(String s) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (c != 0 && c < 0x80) {
				// a normal 1-byte character
				result.write(c);
			} else if (c >= 0x800) {
				// a 3-byte character
				result.write((byte) (0xE0 | (0x0F & (c >> 12))));
				result.write((byte) (0x80 | (0x3F & (c >> 6))));
				result.write((byte) (0x80 | (0x3F & c)));
			} else {
				// a 2-byte character, also used for the zero character
				result.write((byte) (0xC0 | (0x1F & (c >> 6))));
				result.write((byte) (0x80 | (0x3F & c)));
			}
		}

		return result.toByteArray();
	}

	public static String decodeUtf8(byte[] array) {
		StringBuffer result = new StringBuffer();
		int i = 0;
		while (i < array.length) {
			byte b = array[i++];

			char currentChar;

			if ((b & 0x80) == 0) {
				// 0xxxxxxx, a normal 1-byte character
				currentChar = (char) b;
			} else if ((b & 0xE0) == 0xC0) {
				// 110xxxxx, a 2-byte character
				currentChar = (char) (((b & 0x1F) << 6) | (array[i++] & 0x3F));
			} else if ((b & 0xF0) == 0xE0) {
				// 1110xxxx, a 3-byte character
				currentChar = (char) (((b & 0x0F) << 12) | ((array[i++] & 0x3F) << 6)
						| (array[i++] & 0x3F));
			} else if ((b & 0xF8) == 0xF0) {
				// 11110xxx, a 4-byte character, cut down to a single char
				currentChar = (char) (((b & 0x07) << 18) | ((array[i++] & 0x3F) << 12)
						| ((array[i++] & 0x3F) << 6) | (array[i++] & 0x3F));
			} else {
				currentChar = '?';
			}

			result.append(currentChar);
		}

		return result.toString();
	}
}
