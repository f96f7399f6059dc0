/**
 * Receives a picked id, or notice that the picker was closed.
 */
public interface PickerListener {
  void onSelected(long id);

  void onDismissed();
}
