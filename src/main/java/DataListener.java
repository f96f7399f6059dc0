/**
 * Receives the captured photo's bytes, or notice that the camera closed without one.
 */
public interface DataListener {
	
	public void onData(byte[] response);
	public void onClosed();

}
