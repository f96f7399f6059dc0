/*
 * Singleton screen where the user types a mobile number during registration. Printable keys go
 * straight to the number field. When the field reports an entered value, Main.sendMobileNumber
 * runs; when it reports a state change, the screen unlocks and, on success, adds Continue.
 * Continue locks the screen and sends the session user id and the field text under RUCR. onResult
 * takes Continue away again.
 */
import javax.microedition.lcdui.Graphics;

public class MobileNumberScreen extends OverlayScreen
implements ItemActionListener, InputResultListener, AccountListener {
	private static MobileNumberScreen instance;

	private StatusItem mobileNumberField;
	private BadgeItem continueButton;

	public static MobileNumberScreen getInstance() {
		if(instance == null) {
			instance = new MobileNumberScreen();
		}
		
		return instance;
	}

	private MobileNumberScreen() {
		super("Friendura", true, false);
		
		mobileNumberField = new StatusItem("mobileNumber", "Your Mobile Number", 30, this, this, this);
		mobileNumberField.setPhone(true);
		
		continueButton = new BadgeItem("Continue", this);
		
		OverlayScreen.showMessage(this, "Please enter your mobile number below. This will be used for your friends to find, chat and share with you.");
		addItem(mobileNumberField);
		addItem(continueButton);
	}
	
	public void show() {
		super.show((byte )1);
	}
	
	protected void onShow() {
		super.onShow();
		
		// Each showing starts unlocked with an empty field, even if the screen was left locked
		// before.
		isLocked = false;
		mobileNumberField.clear();
		scrollToItem(mobileNumberField);
	}
	
	protected void paintBackground(Graphics graphics) {
		super.paintBackground(graphics);
		graphics.drawImage(ImageBank.backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
    }
    
    public void onKey(int keyCode, int type) {
		// Scrolls first so that the field receiving the keys is on screen.
		if(GameScreen.isPrintable(keyCode)) {
    		scrollToItem(mobileNumberField);
    		mobileNumberField.onKey(keyCode, type);
    		return;
    	}
    	
		super.onKey(keyCode, type);
	}	
	
	public void onItemAction(Item item) {
		if(item == continueButton) {
			// Stays locked until onAccountStateChanged reports for this field, or until the screen
			// is shown again.
			isLocked = true;	
			repaint();
			Main.connection.sendTriple("RUCR", String.valueOf(Main.session.getUserId()), mobileNumberField.getText());
		}
	}

	public void onResult(Object target, String result) {
		removeItem(continueButton, true);
	}
	
	public void onCancel(Object target) {
	}

	public void onValueEntered(UserAccount account) {
		if(account == mobileNumberField) {
			Main.sendMobileNumber(account.getValue());
		}
	}

	public void onAccountStateChanged(UserAccount account, boolean success) {
		if(account == mobileNumberField) {
			// The screen unlocks on either outcome; only a success brings Continue back.
			isLocked = false;
			
			if(success) {
				addItem(continueButton);
			}

			repaint();
		}
	}

	public void onValueSet(UserAccount account) {
	}
}
