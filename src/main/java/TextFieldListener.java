/**
 * Receives a text field's edits, back-outs at the start, and wrapped-height changes.
 */
public interface TextFieldListener extends InputResultListener {
  public void onTextChanged(Object sender, String result);
  public void onBackAtStart(Object sender);
  public void onHeightChanged(int index, int lastHeight, int newHeight);
}
