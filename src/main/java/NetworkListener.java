/**
 * Callbacks for status updates and incoming messages, keyed by sender.
 */
public interface NetworkListener
{
    public void onStatus(String from, String status);
    public void onMessage(String from, String fromSignature, byte[] plainText);
}
