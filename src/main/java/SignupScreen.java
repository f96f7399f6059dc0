/*
 * Builds the account signup form as a single shared screen that getInstance creates on first use,
 * holding name fields, a gender dropdown, a four-digit numeric PIN field and a Sign Up badge.
 * Pressing Sign Up stores the PIN in the session, sends a RUS request with the session's mobile
 * number, device info and version followed by the form values, and locks the screen. onSignupError
 * unlocks it and shows the given message. Each value entered is also forwarded at once through
 * onValueEntered.
 */
import javax.microedition.lcdui.Graphics;

public class SignupScreen extends OverlayScreen implements ItemActionListener, InputResultListener, AccountListener {
  private static SignupScreen instance;

  // Signup inputs.
  private StatusItem firstNameField;
  private StatusItem lastNameField;

  private DropdownItem genderChoice;

  private StatusItem pinField;
  private BadgeItem signUpItem;

  public static SignupScreen getInstance() {
    if(instance == null) instance = new SignupScreen();
    return instance;
  }

  private SignupScreen() {
    super("Signup", false, true, false);

    // Signup inputs.
    firstNameField = new StatusItem("firstName", "Your First Name", 30, this, this, this);
    lastNameField = new StatusItem("lastName", "Your Last Name", 30, this, this, this);
    genderChoice = new DropdownItem("Your Gender");
    genderChoice.addCommand("Male");
    genderChoice.addCommand("Female");
    pinField = new StatusItem("password", "Choose A Login PIN", 4, this, this, this);
    pinField.setNumeric(true);
    signUpItem = new BadgeItem("Sign Up", this);

    OverlayScreen.showMessage(this, "Enter your details below for your Friendura account.");

    addItem(firstNameField);
    addItem(lastNameField);
    addItem(genderChoice);
    addItem(pinField);
    addItem(signUpItem);
  }

  public void show() {
    super.show((byte) 1);
  }

  protected void onShow() {
    super.onShow();
    // Showing the screen again unlocks it, which also clears a lock left by a signup that got no
    // reply.
    isLocked = false;
    scrollToItem(firstNameField);
  }

  protected void paintBackground(Graphics g) {
    super.paintBackground(g);
    g.drawImage(ImageBank.backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
  }

  public void onItemAction(Item item) {
    if(item == signUpItem) submitSignup();
  }

  public void onResult(Object item, String newText) {

  }

  public void onCancel(Object item) {

  }

  private void submitSignup() {
    // Remember the PIN.
    Main.session.setPassword(pinField.getText());

    // Send signup request.
    String[] signupArray = new String[8];
    // Slot order: the tag, then mobile, device info, version, first name, last name, PIN and
    // gender; the form values go out as entered, with no checks made here.
    signupArray[0] = "RUS";
    signupArray[1] = Main.session.getMobile();
    signupArray[2] = Main.session.getDeviceInfo();
    signupArray[3] = Main.getVersionString();
    signupArray[4] = firstNameField.getValue();
    signupArray[5] = lastNameField.getValue();
    signupArray[6] = pinField.getValue();
    signupArray[7] = genderChoice.getText();
    Main.connection.sendArray(signupArray);
    // isLocked stays set until onSignupError or onShow clears it.
    isLocked = true;
    repaint();
  }

  public void onSignupError(String message) {
    // Releases the lock taken in submitSignup so the form can be corrected and sent again.
    isLocked = false;
    OverlayScreen.showWarning("Friendura", message);
  }

  public void onValueEntered(UserAccount newAccount) {
    // Forwards the account's name and value to sendRegistrationField as soon as it is entered,
    // separate from the Sign Up request.
    Main.sendRegistrationField(newAccount.getName(), newAccount.getValue());
  }

  public void onAccountStateChanged(UserAccount account, boolean active) {

  }

  public void onValueSet(UserAccount account) {

  }
}
