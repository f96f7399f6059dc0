/**
 * Opens a menu screen with a title, optional text and a vibration, and passes labels, confirm and
 * cancel to the handler; setHandler clears the items, so call it before open.
 */
public class InfoScreen extends MenuScreen {
  private DialogActions handler;

  public void open(String title, String info) {
    clear();
    setTitle(title);
    if (info != null) {
      addItem(new TextPanel(info));
    }
    Main.vibrate();
    super.show();
  }

  public void setHandler(DialogActions handler) {
    clear();
    this.handler = handler;
  }

  public String getConfirmLabel() {
    return handler.getConfirmLabel();
  }

  public String getCancelLabel() {
    return handler.getCancelLabel();
  }

  public void onConfirm() {
    handler.onConfirm();
  }

  public void onCancel() {
    handler.onCancel();
  }
}
