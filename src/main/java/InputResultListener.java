/**
 * Callback for text entry: onResult receives the new text, onCancel the cancellation.
 */
public interface InputResultListener {
  public void onResult(Object item, String newText);

  public void onCancel(Object item);
}
