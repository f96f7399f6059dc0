/*
 * Full-screen text box for writing a message. show stores the callback and the return screen, sets
 * the size limit and displays the box; commandAction then reports the text or a cancellation and
 * switches back to the return screen. Text left in the box carries over between shows unless it
 * was sent or exceeds the new limit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MessageComposer implements CommandListener {
  private TextBox textBox;
  private InputResultListener listener;
  private OverlayScreen returnScreen;

  public MessageComposer() {
    buildTextBox();
  }

  private void buildTextBox() {
    textBox = new TextBox("", "", 1000, TextField.ANY);
    textBox.addCommand(AppConstants.sendCommand);
    textBox.addCommand(AppConstants.backCommand);
    textBox.setCommandListener(this);
  }

  public void show(String question, InputResultListener callback, OverlayScreen screen, int maxSize) {
    listener = callback;
    returnScreen = screen;
    textBox.setTitle("Write");
    // Leftover text longer than the new limit is discarded rather than kept.
    if(textBox.getString().length() > maxSize) textBox.setString("");
    textBox.setMaxSize(maxSize);
    GameScreen.showDisplayable(textBox);
  }

  public void setText(String text) {
    // Null text, or text as long as the limit or longer, is ignored and the box is left unchanged.
    if (text == null || text.length() >= textBox.getMaxSize()) return;
    textBox.setString(text);
  }

  public void commandAction(Command command, Displayable d) {
    // Screens were not initialized internally, can't run.
    if (returnScreen == null) {
      Main.newsScreen.show();
      return;
    }

    // Send the text when the send command is issued.
    if (command == AppConstants.sendCommand) {
      // Newlines become two spaces; the box is emptied before the blank check, so blank input also
      // leaves it empty.
      String result = TextUtil.replaceAll(textBox.getString(), "\n", "  ");
      textBox.setString("");

      // Treat whitespace-only as a cancellation so we don't send blank messages.
      if(TextUtil.replaceAll(result, " ", "").equals("")) {
        // Re-entering with the back command sends blank input through onCancel and the return
        // screen.
        commandAction(AppConstants.backCommand, null);
        return;
      }

      listener.onResult(this, result);
      GameScreen.showScene(returnScreen);
    }

    // Cancel writing when the back command is issued.
    else if (command == AppConstants.backCommand) {
      listener.onCancel(this);
      GameScreen.showScene(returnScreen);
    }
  }
}
