/*
 * Singleton menu of profile sections. Each section opens ProfileEditScreen in a given mode, or
 * CitySearchForm, and a save button closes the menu. Every show sets loading and sends "PBPG".
 * setProfileTile then supplies the tile painted under the title bar, grows the title to fit it and
 * clears loading. Back or the save button asks in a dialog whether to save: Yes calls
 * Main.sendProfileSave("M"), No calls Main.sendProfileDiscard("M"), and both then leave the
 * screen.
 */
import javax.microedition.lcdui.Graphics;

public class ProfileMenuScreen extends OverlayScreen implements ItemActionListener, DialogActions {
  private static ProfileMenuScreen instance;
  /**
   * Read once when the class loads.
   */
  private static final int fontHeight = Theme.bodyFont.getHeight();

  public static ProfileMenuScreen getInstance() {
    if (instance == null) {
      instance = new ProfileMenuScreen();
    }
    return instance;
  }

  private static ImageTile profileTile;
  /**
   * Static so the static setProfileTile can clear it; it stays true between onShow and the tile's
   * arrival.
   */
  private static boolean loading;

  public static void setProfileTile(ImageTile view) {
    int oldHeight = instance.getContentTop();
    instance.setTitleHeight(OverlayScreen.plainTitleBarHeight + view.getHeight());
    // For example, if the content top moves from 40 to 120, every item moves down by 80.
    int newHeight = instance.getContentTop();
    // Moving the items down by the amount the title grew keeps them just below it.
    instance.moveEntriesDown(0, newHeight - oldHeight);
    profileTile = view;
    loading = false;
    instance.repaint();
  }

  private ImageLabelItem editNameItem;
  private ImageLabelItem editBirthdayItem;
  private ImageLabelItem editEducationItem;
  private ImageLabelItem editCityItem;
  private ImageLabelItem editRelationshipItem;
  private BadgeItem saveButton;

  private ProfileMenuScreen() {
    super("Friendura", true, false);
    // At first the title leaves one body-font line below the bar, which is where "Loading..." is
    // drawn.
    setTitleHeight(getContentTop() + fontHeight);
    editNameItem = new ImageLabelItem("Edit your name", ImageBank.portrait, this);
    editNameItem.actionLabel = "Edit";
    editBirthdayItem = new ImageLabelItem("Edit your birthday", ImageBank.portrait, this);
    editBirthdayItem.actionLabel = "Edit";
    editEducationItem = new ImageLabelItem("Update your school/college/work", ImageBank.portrait, this);
    editEducationItem.actionLabel = "Edit";
    editCityItem = new ImageLabelItem("Update your city", ImageBank.portrait, this);
    editCityItem.actionLabel = "Edit";
    editRelationshipItem = new ImageLabelItem("Update your relationship", ImageBank.portrait, this);
    editRelationshipItem.actionLabel = "Edit";
    saveButton = new BadgeItem("Save Changes", this);
    addItem(editNameItem);
    addItem(editBirthdayItem);
    addItem(editEducationItem);
    addItem(editCityItem);
    addItem(editRelationshipItem);
    addItem(saveButton);
  }

  protected void paintTitle(Graphics g) {
    super.paintTitle(g);
    if (loading) {
      // Both branches shift the origin below the plain title bar, so the text or tile starts at
      // its lower edge. The tile is painted full width at its height minus 1.
      g.translate(0, OverlayScreen.plainTitleBarHeight);
      g.setFont(Theme.bodyFont);
      g.setColor(Theme.textColor);
      g.drawString("Loading...", GameScreen.centerX, 0, Graphics.TOP | Graphics.HCENTER);
    } else if (profileTile != null) {
      g.translate(0, OverlayScreen.plainTitleBarHeight);
      profileTile.paint(g, GameScreen.screenWidth, profileTile.getHeight() - 1, false);
    }
  }

  public void show() {
    super.show((byte) 1);
  }

  protected void onShow() {
    super.onShow();
    // loading stays true until setProfileTile arrives, and onBack is ignored until then.
    loading = true;
    Main.connection.sendPair("PBPG", "");
  }

  protected void onBack() {
    if (loading) return;
    OverlayScreen.showDialog("Profile", "Would you like to save the changes to your profile?", this);
  }

  public void onItemAction(Item item) {
    if (item == saveButton) {
      onBack();
    } else if (item == editNameItem) {
      // Name, birthday, education and relationship use modes 1, 2, 4 and 5; this menu never opens
      // mode 3.
      ProfileEditScreen.openWithMode((byte) 1).show();
    } else if (item == editBirthdayItem) {
      ProfileEditScreen.openWithMode((byte) 2).show();
    } else if (item == editEducationItem) {
      ProfileEditScreen.openWithMode((byte) 4).show();
    } else if (item == editCityItem) {
      CitySearchForm.getInstance().show();
    } else if (item == editRelationshipItem) {
      ProfileEditScreen.openWithMode((byte) 5).show();
    }
  }

  public String getConfirmLabel() {
    return "Yes";
  }

  public String getCancelLabel() {
    return "No";
  }

  public void onConfirm() {
    Main.sendProfileSave("M");
    // super.onBack is used here because this class's own onBack would show the dialog again.
    super.onBack();
  }

  public void onCancel() {
    // Leaves through super.onBack for the same reason as onConfirm.
    Main.sendProfileDiscard("M");
    super.onBack();
  }
}
