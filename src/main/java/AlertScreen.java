/**
 * Shows a menu screen holding one text panel under a title and stores the given previous screen in
 * parentScreen; confirm and cancel both call close, and the cancel label is empty.
 */
public class AlertScreen extends MenuScreen {
  public void showMessage(String title, String message) {
    showAlert(title, message, null);
  }

  public void showAlert(String title, String message, OverlayScreen prev) {
    try {
      clear();
      setTitle(title);
      addItem(new TextPanel(message));
      parentScreen = prev;
      super.show();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public String getConfirmLabel() {
    return "Continue";
  }

  public String getCancelLabel() {
    return "";
  }

  public void onConfirm() {
    close();
  }

  public void onCancel() {
    onConfirm();
  }
}
