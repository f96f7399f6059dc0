/**
 * SignupScreen implements this and acts only on onValueEntered.
 */
public interface AccountListener {
  void onValueEntered(UserAccount newAccount);

  void onValueSet(UserAccount account);

  void onAccountStateChanged(UserAccount account, boolean active);
}
