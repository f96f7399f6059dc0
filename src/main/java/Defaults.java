import java.util.Vector;

/**
 * "Add from Phone Book". The first show sends the phone book's numbers as FFPBS|number|number...;
 * the members found come back as checkable rows (FFPBSE||id|image|name|number), an optional
 * message (FFPBSER||text) and an end mark (FFPBST). The button sends friend requests to the
 * ticked numbers. Mode 0 is the first-run step after registration and goes on to the birthday
 * step; mode 1 is opened from the Friends tab.
 */
public class Defaults extends OverlayScreen implements ItemActionListener {

    private static Defaults[] instances = new Defaults[2];
    /** The screen that sent the last search, which receives the replies. */
    private static Defaults current;

    private byte mode;
    private boolean searched;

    private Defaults(byte mode) {
        // The first-run step has no back entry.
        super("Friends", true, false, mode != 0);
        this.mode = mode;
        addItem(new BadgeItem(mode == 0 ? "Continue" : "Add Friends", this));
    }

    public static Defaults getInstance(byte mode) {
        if (instances[mode] == null) {
            instances[mode] = new Defaults(mode);
        }
        return instances[mode];
    }

    public void show() {
        show((byte) 1);
        if (searched) {
            return;
        }
        searched = true;
        ContactCache.loadContacts();
        StringBuffer request = new StringBuffer("FFPBS");
        int count = 0;
        for (int i = 0; i < ContactCache.size(); i++) {
            String number = ContactCache.getValue(i);
            if (number != null && number.length() > 0) {
                request.append(ServerConnection.separator);
                request.append(number);
                count++;
            }
        }
        if (count == 0) {
            showMessage(this, "No phone numbers were found in your phone book.");
            return;
        }
        // Locked ("Loading...") until onSearchDone.
        current = this;
        isLocked = true;
        repaint();
        Main.connection.sendLine(request.toString());
    }

    public static void addFoundMember(Photo user, String number) {
        current.addItem(new AlreadyFriendItem(user, number));
        current.repaint();
    }

    public static void showSearchMessage(String message) {
        showMessage(current, message);
    }

    public static void onSearchDone() {
        current.isLocked = false;
        current.repaint();
    }

    /**
     * Sends one FAN with the numbers of the ticked rows and removes those rows.
     */
    public void onItemAction(Item item) {
        Vector numbers = new Vector();
        for (int i = size() - 1; i >= 0; i--) {
            if (getItemAt(i) instanceof AlreadyFriendItem && ((AlreadyFriendItem) getItemAt(i)).isChecked()) {
                numbers.addElement(((AlreadyFriendItem) getItemAt(i)).getValue());
                removeItemAt(i, false);
            }
        }
        if (numbers.size() > 0) {
            Main.sendFriendList(numbers, false);
        }
        if (mode == 0) {
            continueSetup();
        } else {
            Main.friendsScreen.show();
        }
    }

    /**
     * In mode 0 back skips to the next step, so a search that gets no reply cannot hold up the
     * first run.
     */
    protected void onBack() {
        if (mode == 0) {
            continueSetup();
        } else {
            super.onBack();
        }
    }

    private void continueSetup() {
        isLocked = false;
        ProfileEditScreen.openWithMode((byte) 3).show();
    }
}
