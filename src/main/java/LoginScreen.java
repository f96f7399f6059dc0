/*
 * Shows the login prompt for the stored mobile number, with a numeric PIN field and Login, Edit
 * Number and Forgot PIN buttons. Each showing rebuilds the prompt and clears the field. Login
 * stores the PIN in the session and calls Main.login, Edit Number opens country selection, and
 * Forgot PIN sends a request to the server.
 */
import javax.microedition.lcdui.Graphics;

public class LoginScreen extends OverlayScreen implements ItemActionListener, InputResultListener {
	private static LoginScreen instance;

	private TextInputItem pinField;
	private BadgeItem loginButton;
	private BadgeItem editNumberButton;
	private BadgeItem forgotPinButton;

	/**
	 * Created lazily on first call, so every later call returns the same screen and its items.
	 */
	public static LoginScreen getInstance() {
		if (instance == null) {
			instance = new LoginScreen();
		}
		return instance;
	}

	private LoginScreen() {
		super("Talkwave", false, true);

		pinField = new TextInputItem("Your PIN", 4, this, this);
		pinField.setNumeric(true);
		loginButton = new BadgeItem("Login", this);
		editNumberButton = new BadgeItem("Edit Number", this);
		forgotPinButton = new BadgeItem("Forgot PIN", this); 

		// The prompt has to be item 0, because onShow removes item 0 and inserts a fresh prompt
		// there.
		showMessage(this, prompt());

		addItem(pinField);
		addItem(loginButton);
		appendItem(editNumberButton, 0, 5);
		addItem(forgotPinButton);
	}

	private static String prompt() {
		return "Please enter your login PIN for " + Main.session.getMobile() + ":";
	}

    public void show() {
        super.show((byte)1);
    }

	protected void onShow() {
		super.onShow();
		this.isLocked = false;
		// The number may have changed since the last showing (Edit Number), so the prompt is rebuilt.
		removeItemAt(0, false);
		insertItem(new TextPanel(prompt()), 0);
		pinField.clear();
		scrollToItem(pinField);
	}

	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		g.drawImage(ImageBank.backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
	}

	public void onKey(int key, int type) {
		// Printable keys always go to the PIN field after scrolling to it, so the user can type
		// digits without moving focus first.
		if (GameScreen.isPrintable(key)) {
			scrollToItem(pinField);
			pinField.onKey(key, type);
		} else {
			super.onKey(key, type);
		}
	}

	public void onItemAction(Item item) {
		if (item == forgotPinButton) {
			// Sends "PS", country and mobile joined by the connection separator.
			Main.connection.sendTriple("PS", Main.session.getCountry(), Main.session.getMobile());
		} else if (item == editNumberButton) {
			CountrySelectScreen.getInstance().show();
		} else if (item == loginButton) {
			// isLocked is set before the PIN is stored and sent, and onShow clears it.
			isLocked = true;
			repaint();
			// setPassword also writes the PIN to the record store under "pass".
			Main.session.setPassword(pinField.getText());
			Main.login();
		}
	}

	public void onResult(Object object, String result) {
	}

	public void onCancel(Object object) {
	}
}
