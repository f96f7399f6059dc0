/**
 * Holds state and a retry count. The connection is fixed at construction.
 */
public class ConnectionPart {
	public byte state;
	public int retries;
	private final ServerConnection connection;

	protected ConnectionPart(ServerConnection conn) {
		this.connection = conn;
	}
}
