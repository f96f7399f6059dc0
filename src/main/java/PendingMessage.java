/**
 * Links an outgoing bubble to its local request id and retry count.
 */
public class PendingMessage {
  public int retryCount;
  public long id;
  public MessageBubble message;

  public PendingMessage() {
    retryCount = 0;
    id = 0;
  }
}
