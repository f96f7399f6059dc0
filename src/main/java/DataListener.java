/**
 * Receives raw response bytes, then notice that the source closed.
 */
public interface DataListener {
	
	public void onData(byte[] response);
	public void onClosed();

}
