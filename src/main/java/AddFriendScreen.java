/**
 * Screen for adding a friend by mobile number. show clears the field and disables the Add button.
 * Each text result from the field re-checks the text with FormValidator.isLongMobileNumber and
 * enables or disables Add to match. The Add action sends a "FEC" triple carrying the number, then
 * switches to the friends screen.
 */
public class AddFriendScreen
        extends OverlayScreen
        implements ItemActionListener, InputResultListener {

    private TextInputItem mobileNumberField =
            new TextInputItem("Mobile Number", 30, this,
                              this);
    private ImageLabelItem addButton;

    public AddFriendScreen() {
        super("Add Friend", true, true);
        mobileNumberField.setPhone(true);
        this.addItem(mobileNumberField);

        addButton = new ImageLabelItem("Add", ImageBank.plusIcon,
                                       "Add this mobile number to your friends list and see their updates.",
                                       this);
        addButton.actionLabel = "Add";
        this.addItem(addButton);
    }

    public void show() {
        mobileNumberField.clear();
        addButton.setEnabled(false);
        super.show( (byte) 1);
    }

    public void onItemAction(Item item) {
        // Actions are ignored while the button is disabled, so nothing is sent until the current
        // text has passed validation.
        if (!addButton.isEnabled()) {
            return;
        }
        Main.connection.sendTriple("FEC", "", mobileNumberField.getText());
        Main.friendsScreen.show();
    }

    public void onCancel(Object item) {
    }

    public void onResult(Object fetchedItem, String text) {
        addButton.setEnabled(FormValidator.isLongMobileNumber(text));
        repaint();
    }
}
