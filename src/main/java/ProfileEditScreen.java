/*
 * Singleton form for editing one group of profile fields, chosen by the mode given to
 * openWithMode: name (1), birth date (2 and 3), school, college and work (4), or relationship
 * status (5). Every show rebuilds the items for that mode, sends a "PFG" request naming each
 * tracked field, and keeps the screen locked until each tracked field has called onValueSet.
 * Values entered by the user go out at once through Main.sendProfileEdit. Leaving is refused while
 * any shown UserAccount item is inactive, and mode 3 saves through Main.sendProfileSave instead of
 * leaving.
 */
import java.util.Vector;

public class ProfileEditScreen extends OverlayScreen implements ItemActionListener, InputResultListener, AccountListener {
  private static ProfileEditScreen instance;

  public static ProfileEditScreen openWithMode(byte mode) {
    if (instance == null) {
      instance = new ProfileEditScreen();
    }
    // Items are laid out in onShow, so the mode must be set before show is called.
    instance.mode = mode;
    return instance;
  }

  private StatusItem firstNameField;
  private StatusItem lastNameField;
  private BirthDateField birthDateField;
  private StatusItem schoolField;
  private StatusItem collegeField;
  private StatusItem workField;
  private BadgeItem submitButton;
  /**
   * An option's position in this array is the value sent for it.
   */
  private static final String[] relationshipOptions = new String[] { "None", "Single", "In a Relationship", "Engaged", "Married", "It's Complicated" };
  private byte mode;
  /**
   * Tracked fields still waiting to report their value. It is emptied at the start of every show.
   */
  private Vector editedFields = new Vector();

  private ProfileEditScreen() {
    super("Friendura", true, true);
    firstNameField = new StatusItem("firstName", "Your First Name", 50, this, this, this);
    lastNameField = new StatusItem("lastName", "Your Last Name", 50, this, this, this);
    birthDateField = new BirthDateField(this, this);
    schoolField = new StatusItem("school", "Your School", 60, this, this, this);
    collegeField = new StatusItem("university", "Your College", 60, this, this, this);
    workField = new StatusItem("work", "Your Work", 60, this, this, this);
    submitButton = new BadgeItem("Submit", this);
  }

  public void show() {
    super.show((byte) 1);
  }

  protected void onShow() {
    super.onShow();
    editedFields.removeAllElements();
    clear();
    // The screen stays locked until every tracked field reports through onValueSet. Mode 5
    // tracks nothing, so it unlocks at once.
    isLocked = true;
    switch (mode) {
    case 1:
      addItem(firstNameField);
      addItem(lastNameField);
      addItem(submitButton);
      trackField(firstNameField);
      trackField(lastNameField);
      break;
    case 2:
    case 3:
      addItem(birthDateField.getDayField());
      addItem(birthDateField.getMonthField());
      addItem(birthDateField.getYearField());
      addItem(submitButton);
      trackField(birthDateField);
      break;
    case 4:
      addItem(schoolField);
      addItem(collegeField);
      addItem(workField);
      addItem(submitButton);
      trackField(schoolField);
      trackField(collegeField);
      trackField(workField);
      break;
    case 5:
      isLocked = false;
      for (int ri = 0; ri < relationshipOptions.length; ri++) {
        addItem(new ImageLabelItem(relationshipOptions[ri], ImageBank.heartIcon, this));
      }
      addItem(submitButton);
      break;
    }
  }

  protected void onBack() {
    for (int ii = 0; ii < size(); ii++) {
      // Only items that implement UserAccount are checked, and the first inactive one stops the
      // back action with a notice.
      if (getItemAt(ii) instanceof UserAccount) {
        if (!((UserAccount) getItemAt(ii)).isActive()) {
          OverlayScreen.showInfo("Friendura", "Please correct all fields.");
          return;
        }
      }
    }
    // Mode 3 does not call super.onBack here. It locks and repaints the screen, then sends the
    // save.
    if (mode == 3) {
      isLocked = true;
      repaint();
      Main.sendProfileSave("W");
    } else {
      super.onBack();
    }
  }

  public void onCancel(Object sender) {
    // do nothing
  }

  public void onResult(Object sender, String result) {
    // do nothing
  }

  public void onItemAction(Item item) {
    if (mode == 5 && item != submitButton) {
      // Options are added first to a cleared list, so an item's index equals its position in
      // relationshipOptions. For example, "Single" sends "1". Submit, added last, only leaves.
      Main.sendProfileEdit("", "relationshipStatus", String.valueOf(indexOfItem(item)));
    }
    // Every item action, Submit included, ends in onBack and goes through its checks.
    onBack();
  }

  private void trackField(UserAccount edited) {
    editedFields.addElement(edited);
    // The field stays in editedFields until it calls onValueSet.
    edited.handleEvent((byte) -2, null);
    Main.connection.sendTriple("PFG", "", edited.getName());
  }

  public void onValueEntered(UserAccount edited) {
    // Each entered value is sent by itself under the field's name, for example "birthDate" with
    // "1990-7-15".
    Main.sendProfileEdit("", edited.getName(), edited.getValue());
  }

  public void onValueSet(UserAccount edited) {
    // Removing a field that is not tracked does nothing, and the unlock happens only once, when
    // the list empties while the screen is still locked.
    editedFields.removeElement(edited);
    if (isLocked && editedFields.size() == 0) {
      isLocked = false;
      repaint();
    }
  }

  public void onAccountStateChanged(UserAccount edited, boolean active) {
    // do nothing
  }
}
