import javax.microedition.lcdui.Image;

public class UserSettings extends Photo {
	/**
	 * -1 means the stage has not been read yet; getStage then loads it from the record store, or
	 * uses 0 if none is stored.
	 */
	private byte stage = -1;
	private String mobile;
	private String country;
	private String password;
	private String regCode;
	
	public boolean alertSound = true; 
	public boolean alertVibrate  = true; 
	public boolean alertNewMessage = true; 
	public boolean alertNotification = true; 
	public boolean alertNewsUpdate = true;
	
	public boolean inlineEdit = true;
	
	private ImageTile profileTile;
	private ImageTile overlayView;

	public static boolean pendingFlag = false;
	
	public UserSettings() {
		super(0, 0, "");
	}

	/**
	 * The user id is kept in userId, the same field that openProfile passes to
	 * Main.requestProfile.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setTitle(String message) {
		this.title = message;
	}

	public void setImageId(long id) {
		super.setImageId(id);
		Main.requestProfile(userId);
	}

	private void showProfileTile() {
		Main.profileScreen.setProfileTile(profileTile);
	}

	public void openProfile() {
		// Until a profile tile exists, a profile is requested instead, so nothing is shown on this
		// call.
		if (profileTile == null) {
			Main.requestProfile(userId);
		} else {
			showProfileTile();
		}
	}

	public void updateProfile(long imageId, String name, String statusMessage) {
		// replace the profile tile, use as much already downloaded data as possible
		long oldImageId = -1;
		Image oldProfilePicture = null;
		if (profileTile != null) {
			oldImageId = profileTile.getImageId();
			oldProfilePicture = profileTile.getImage();
		}

		// The old picture is reused only for the same image id, so a changed picture is never
		// shown stale.
		if (imageId == oldImageId) {
			this.profileTile = new ImageTile(imageId, oldProfilePicture, name, statusMessage, false, Main.profileScreen);
		} else {
			this.profileTile = new ImageTile(imageId, null, name, statusMessage, false, Main.profileScreen);
		}
		
		this.profileTile.actionLabel = "View";
		setTitle(name);
		showProfileTile();
	}

	private void showOverlay() {
		ProfileMenuScreen.setProfileTile(overlayView);
	}

	public void openOverlay(long imageId, String name, String status) {
		// The overlay always takes this object's current image, whatever imageId is given.
		this.overlayView = new ImageTile(imageId, getImage(), name, status, true, null);
		showOverlay();
	}
	
	public boolean isActive() {
		return false;
	}
	
	/**
	 * Divisor for the key indexes the server sends (DSU); key codes are not scaled on this device.
	 */
	public int getScaleFactor() {
		return 1;
	}
	
	/**
	 * Ready once registration is complete (stage 4 or 5).
	 */
	public boolean isRegistered() {
		return getStage() >= 4;
	}
	
	/**
	 * The platform name, the same value LS sends as the device.
	 */
	public String getDeviceInfo() {
		return System.getProperty("microedition.platform");
	}
	
	public void loadSettings() {
		// loads from phone memory
		String temp;
		
		temp = Main.recordStore.getString("stage");
		if (temp != null) {
			// Byte.parseByte throws NumberFormatException if the stored value is not a valid byte.
			stage = Byte.parseByte(temp);
		}
		temp = Main.recordStore.getString("vol");
		if (temp != null) {
			Assets.setVolume(Integer.parseInt(temp));
		} else {
			// With no stored volume, 66 is used and is not written back.
			Assets.setVolume(66);
		}
		
		loadAlerts();
	}
	
	public void setMobile(String tempMobile) {
		// volatile as well as saving it to the phone's memory
		this.mobile = tempMobile;
		Main.recordStore.putString("mobile", mobile);
	}
	
	public String getMobile() {
		// A missing entry leaves the field null, so the store is read again on every call until a
		// value is set.
		if (mobile == null) {
			mobile = Main.recordStore.getString("mobile");
		}
		return mobile;
	}
	
	public void setPassword(String tempPassword) {
		// volatile as well as saving it to the phone's memory
		this.password = tempPassword;
		Main.recordStore.putString("pass", password);
	}
	
	public String getPassword() {
		if (password == null) {
			password = Main.recordStore.getString("pass");
		}
		return password;
	}
	
	public void setRegCode(String tempRegCode) {
		// volatile as well as saving it to the phone's memory
		this.regCode = tempRegCode;
		Main.recordStore.putString("regCode", regCode);
	}
	
	public String getRegCode() {
		if (regCode == null) {
			regCode = Main.recordStore.getString("regCode");
		}
		return regCode;
	}
	
	public void setCountry(String tempCountry) {
		// volatile as well as saving it to the phone's memory
		this.country = tempCountry;
		Main.recordStore.putString("country",country);
	}
	
	public String getCountry() {
		if (country == null) {
			country = Main.recordStore.getString("country");
		}
		return country;
		
	}
	
	public void setStage(byte tempStage) {
		// volatile as well as saving it to the phone's memory
		this.stage = tempStage;
		Main.recordStore.putString("stage",String.valueOf(stage));
	}
	
	public byte getStage() {
		if (stage == -1) {
			// not set yet
			String temp = Main.recordStore.getString("stage");
			if (temp != null) {
				stage = Byte.parseByte(temp);
			} else {
				stage = 0;
			}
		}
		return stage;
	}
	
	/**
	 * One character per flag, in a fixed order that loadAlerts reads back by position. For
	 * example, sound on, vibrate off and the rest on gives "10111".
	 */
	public void saveAlerts() {
		StringBuffer settingsString = new StringBuffer(5);
		settingsString.append(alertSound ? "1" : "0");
		settingsString.append(alertVibrate ? "1" : "0");
		settingsString.append(alertNewMessage ? "1" : "0");
		settingsString.append(alertNotification ? "1" : "0");
		settingsString.append(alertNewsUpdate ? "1" : "0");
		Main.recordStore.putString("alert", settingsString.toString());
	}
	
	private void loadAlerts() {
		String settingsString = Main.recordStore.getString("alert");
		// Fewer than five characters keeps the field defaults, all true. Any extra characters are
		// ignored.
		if (settingsString == null || settingsString.length() < 5) {
			// defaults
			return;
		}
		
		alertSound = settingsString.charAt(0) == '1';
		alertVibrate = settingsString.charAt(1) == '1';
		alertNewMessage = settingsString.charAt(2) == '1';
		alertNotification = settingsString.charAt(3) == '1';
		alertNewsUpdate = settingsString.charAt(4) == '1';
	}
	
	/**
	 * Reads only the cached field, so this is 0 until getMobile or setMobile has run.
	 */
	public int getMobileLength() {
		if (mobile != null) {
			return mobile.length();
		} else {
			return 0;
		}
	}
}
