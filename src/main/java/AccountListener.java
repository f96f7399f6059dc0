/**
 * SignupScreen implements this and acts only on onAccountAdded.
 */
public interface AccountListener {
  void onAccountAdded(UserAccount newAccount);

  void onAccountSelected(UserAccount account);

  void onAccountStateChanged(UserAccount account, boolean active);
}
