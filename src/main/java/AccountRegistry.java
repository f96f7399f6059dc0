import java.util.Vector;

/**
 * A shared static list of accounts, newest first. register skips accounts already present by
 * equals, and findByName returns the first name match or null, so a later screen with the same
 * field names (profile edit after signup) gets the replies for its own fields.
 */
public class AccountRegistry {
  // The available user accounts.
  private static final Vector accounts = new Vector();

  public static UserAccount findByName(String phoneNumber) {
    UserAccount result;
    for(int i = 0; i < accounts.size(); i++) {
      result = (UserAccount) accounts.elementAt(i);
      if(result.getName().equals(phoneNumber)) return result;
    }
    // Account doesn't exist yet.
    return null;
  }

  public static void register(UserAccount account) {
    // Don't re-register accounts.
    if(accounts.contains(account)) return;
    accounts.insertElementAt(account, 0);
  }
}
