/**
 * Builds the settings list: notifications, a profile picture item with two commands, edit profile,
 * an alerts item with one entry per alert label, an inline edit toggle, about, help and exit.
 * Plain item presses arrive in onItemAction. Choices from the two selectable lists arrive in
 * onSelect, which flips the matching session alert flag, saves all flags and rewrites the labels.
 * Picture bytes come from the camera through onData or from the file browser through onFileRead.
 * Both start an upload and switch to the news screen.
 */
public class SettingsMenu extends OverlayScreen implements NetworkListener, ItemActionListener, SelectionHandler, DataListener {
	/**
	 * Order matters: refreshAlertLabels uses these by index, and onSelect matches each one as a
	 * prefix of the chosen entry.
	 */
	private static final String[] menuLabels = {
		"Sound", "Vibrate", "New Message", "Notification", "News Update"
	};

	private SelectableListItem profilePictureItem;
	private SelectableListItem alertsItem;
	private ImageLabelItem notificationsItem;
	private ImageLabelItem editProfileItem;
	private ImageLabelItem inlineEditItem;
	private ImageLabelItem aboutItem;
	private ImageLabelItem helpItem;
	private ImageLabelItem exitItem;

	public NotificationsScreen notificationScreen = new NotificationsScreen("MN", "UNLG", 10);

	public SettingsMenu() {
		super("Talkwave", true, false);

		notificationsItem = new ImageLabelItem("View Notifications", ImageBank.asterix, "View all your notifications.", this);
		notificationsItem.actionLabel = "View";
		addItem(notificationsItem);

		profilePictureItem = new SelectableListItem("Change Profile Picture", ImageBank.camera, "Set a new profile picture.", this);
		profilePictureItem.addCommand("Take Live Picture");
		profilePictureItem.addCommand("Use Stored Picture");
		profilePictureItem.actionLabel = "Change";
		addItem(profilePictureItem);
		
		editProfileItem = new ImageLabelItem("Edit Your Profile", ImageBank.portrait, "Edit your name, location and other details.", this);
		editProfileItem.actionLabel = "Edit";
		addItem(editProfileItem);

		alertsItem = new SelectableListItem("Set Alerts", ImageBank.musicNote, "Enable or disable sound and vibrating alerts.", this);
		
		// refreshAlertLabels overwrites indexes 1 to 5, so these five blanks fill those slots only
		// if the list already holds one entry at index 0.
		for (int i = 0; i < menuLabels.length; i++) {
			alertsItem.addCommand("");
		}
		refreshAlertLabels();
		
		alertsItem.actionLabel = "Change";
		addItem(alertsItem);

		// The label is taken from the current session flag so it matches the state on first
		// display.
		inlineEditItem = new ImageLabelItem(getInlineEditLabel(), ImageBank.speechBubble, "Enable or disable Live Edit mode when chatting.", this);
		inlineEditItem.actionLabel = "Change";
		addItem(inlineEditItem);

		aboutItem = new ImageLabelItem("About", null, this);
		addItem(aboutItem);

		helpItem = new ImageLabelItem("Help", null, this);
		addItem(helpItem);

		exitItem = new ImageLabelItem("Exit", null, this);
		addItem(exitItem);
	}

	private String getInlineEditLabel() {
		if (Main.session.inlineEdit) {
			return "Inline Edit: ON";
		} else {
			return "Inline Edit: OFF";
		}
	}

	private String onOff(boolean flag) {
		if (flag) {
			return "ON";
		} else {
			return "OFF";
		}
	}

	/**
	 * Each entry reads "name: ON" or "name: OFF"; for example, with alertVibrate false, index 2
	 * becomes "Vibrate: OFF". Keeping the name first lets onSelect match the entry in either
	 * state.
	 */
	private void refreshAlertLabels() {
		alertsItem.entries.setElementAt(menuLabels[0] + ": " + onOff(Main.session.alertSound), 1);
		alertsItem.entries.setElementAt(menuLabels[1] + ": " + onOff(Main.session.alertVibrate), 2);
		alertsItem.entries.setElementAt(menuLabels[2] + ": " + onOff(Main.session.alertNewMessage), 3);
		alertsItem.entries.setElementAt(menuLabels[3] + ": " + onOff(Main.session.alertNotification), 4);
		alertsItem.entries.setElementAt(menuLabels[4] + ": " + onOff(Main.session.alertNewsUpdate), 5);
	}

	public void onItemAction(Item item) {
		if (item == notificationsItem) {
			notificationScreen.performAction();
		} else if (item == inlineEditItem) {
			// Only the in-memory flag flips here; unlike the alert flags, nothing is written to
			// the record store.
			Main.session.inlineEdit = !Main.session.inlineEdit;

			inlineEditItem.label = getInlineEditLabel();
			repaint();
		} else if (item == editProfileItem) {
			ProfileMenuScreen.getInstance().show();
		} else if (item == aboutItem) {
			// The text ends with the current connection's socket options.
			OverlayScreen.showInfo("About", "Talkwave " + Main.getVersionString() + ". Talkwave Holdings (c) 2012. www.talkwave.example. " + Main.connection.getSocketOptions());
		} else if (item == helpItem) {
			OverlayScreen.showInfo("Help", "Please visit www.talkwave.example/help");
		} else if (item == exitItem) {
			Main.midlet.shutdown();
		}
	}

	public void onSelect(String selected) {
		// Compared by reference, so this matches only when the list hands back the same command
		// string added in the constructor.
		if (selected == "Take Live Picture") {
			CameraCanvas.open(this, this);
		} else if (selected == "Use Stored Picture") {
			FileBrowser.startBrowse(this, this);
		} else if (selected.startsWith(menuLabels[0])) {
			Main.session.alertSound = !Main.session.alertSound;
			
			// saveAlerts stores all five flags as one string under "alert", for example "01111"
			// when only sound is off.
			Main.session.saveAlerts();
			refreshAlertLabels();
			repaint();
		} else if (selected.startsWith(menuLabels[1])) {
			Main.session.alertVibrate = !Main.session.alertVibrate;
			
			Main.session.saveAlerts();
			refreshAlertLabels();
			repaint();
		} else if (selected.startsWith(menuLabels[2])) {
			Main.session.alertNewMessage = !Main.session.alertNewMessage;
			
			Main.session.saveAlerts();
			refreshAlertLabels();
			repaint();
		} else if (selected.startsWith(menuLabels[3])) {
			Main.session.alertNotification = !Main.session.alertNotification;
			
			Main.session.saveAlerts();
			refreshAlertLabels();
			repaint();
		} else if (selected.startsWith(menuLabels[4])) {
			Main.session.alertNewsUpdate = !Main.session.alertNewsUpdate;
			
			Main.session.saveAlerts();
			refreshAlertLabels();
			repaint();
		}
	}

	public void onAction() {
		// not used
	}

	public void onClosed() {
		// not used
	}

	/**
	 * The picture bytes go to ChunkUploader under the "PIU" prefix. onFileRead follows the same
	 * path.
	 */
	public void onData(byte[] data) {
		String[] prefix = new String[] { "PIU", null };
		new ChunkUploader(data, prefix, 1, this);

		// The news screen is shown straight after the uploader is constructed.
		Main.newsScreen.show();
	}

	/**
	 * key and value are ignored, and only the bytes are uploaded.
	 */
	public void onFileRead(String key, String value, byte[] data) {
		String[] prefix = new String[] { "PIU", null };
		new ChunkUploader(data, prefix, 1, this);

		Main.newsScreen.show();
	}

	public void onFileCreated(String message, String progress) {
		// not used
	}
}
