/**
 * AccountRegistry matches accounts by getName. Signup sends getName and getPassword when an
 * account is added.
 */
public interface UserAccount {
  String getName();

  void handleEvent(byte state, String message);

  boolean isActive();

  void setLabel2(String text);

  String getPassword();
}
