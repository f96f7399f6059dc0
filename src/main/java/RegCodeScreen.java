/*
 * Singleton screen where the user enters the registration code sent by SMS. onShow puts Resend
 * Code and Edit Number in place. A value entered in the numeric field goes to
 * Main.sendRegistrationCode, and a successful state change for that field swaps those two buttons
 * for Continue. Continue stores the code, moves the session to stage 2 and shows a confirmation
 * that leads to the sign-up screen. onResult drops back to the Resend and Edit pair.
 */
import javax.microedition.lcdui.Graphics;

public class RegCodeScreen extends OverlayScreen
implements ItemActionListener, InputResultListener, AccountListener {
	private static RegCodeScreen instance;

	private StatusItem regCodeField;
	private BadgeItem continueButton, resendButton, editNumberButton;

	public static RegCodeScreen getInstance() {
		if(instance == null) {
			instance = new RegCodeScreen();
		}
		
		return instance;
	}

	private RegCodeScreen() {
		super("Friendura", true, true, false);
		
		regCodeField = new StatusItem("regCode", null, 4, this, this, this);
		regCodeField.setNumeric(true);
		
		continueButton = new BadgeItem("Continue", this);
		resendButton = new BadgeItem("Resend Code", this);		
		editNumberButton = new BadgeItem("Edit Number", this);
		
		OverlayScreen.showMessage(this, "We have SMS'd you a registration code. Please read the SMS and then enter the code below.");
		// Only the field is added here; the buttons first appear when onShow runs.
		addItem(regCodeField);
	}
	
	public void show() {
		super.show((byte )1);
	}
	
	protected void onShow() {
		super.onShow();
		
		showRegistrationButtons();
		regCodeField.clear();
		scrollToItem(regCodeField);
		isLocked = false;
	}
	
	/**
	 * Takes Continue out and adds Resend and Edit Number back in, once each, also when the screen
	 * is shown again (Edit Number) with them still in place.
	 */
	private void showRegistrationButtons() {
		removeItem(continueButton, true);
		removeItem(resendButton, true);
		removeItem(editNumberButton, true);
		addItem(resendButton);
		addItem(editNumberButton);
	}
	
	protected void paintBackground(Graphics graphics) {
		super.paintBackground(graphics);
		graphics.drawImage(ImageBank.backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
    }
    
    public void onKey(int keyCode, int type) {
		if(GameScreen.isPrintable(keyCode)) {
    		scrollToItem(regCodeField);
    		regCodeField.onKey(keyCode, type);
    		return;
    	}
    	
		super.onKey(keyCode, type);
	}	
	
	public void onItemAction(Item item) {
		if(item == continueButton) {
			// Continue is present only after a successful state change, so the stored value is the
			// code that passed that check.
			Main.session.setRegCode(regCodeField.getValue());
			Main.session.setStage((byte )2);	
			new ConfirmScreen("Your code was accepted.\n\nPlease fill out the sign up form on the next screen to comlpete your Friendura registration.", SignupScreen.getInstance()).show((byte )1);
		}
		else if(item == resendButton) {
			Main.requestRegistrationCode();
		}
		else if(item == editNumberButton) {
			CountrySelectScreen.getInstance().show();
		}
	}

	public void onResult(Object target, String result) {
		// indexOfItem gives -1 when Continue is absent, so nothing changes unless a code had been
		// accepted. Otherwise the accepted state is dropped and Resend and Edit return.
		int invalidIndex = indexOfItem(continueButton);
		
		if(invalidIndex == -1) {
			return;
		}
		
		showRegistrationButtons();
	}
	
	public void onCancel(Object target) {
	}

	public void onValueEntered(UserAccount account) {
		if(account == regCodeField) {
			Main.sendRegistrationCode(account.getValue());
		}
	}

	public void onValueSet(UserAccount account) {
	}

	public void onAccountStateChanged(UserAccount account, boolean success) {
		if(account == regCodeField) {
			// On failure, Resend and Edit Number stay so that the user can retry.
			isLocked = false;
			
			if(success) {
				removeItem(resendButton, true);
				removeItem(editNumberButton, true);
				
				addItem(continueButton);
			}

			repaint();
		}
	}
	
	public void setFieldState(boolean success, String message) {
		// Passes success to the field as event 1 and failure as event 0, together with the
		// message.
		regCodeField.handleEvent((byte )(success ? 1 : 0), message);
	}
}
