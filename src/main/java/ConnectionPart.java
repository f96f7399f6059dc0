/**
 * Holds a received frame's type and body length. The connection is fixed at construction.
 */
public class ConnectionPart {
	public byte type;
	public int length;
	private final ServerConnection connection;

	protected ConnectionPart(ServerConnection conn) {
		this.connection = conn;
	}
}
