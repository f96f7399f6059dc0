/**
 * AccountRegistry matches accounts by getName. Signup sends getName and getValue when a value
 * is entered.
 */
public interface UserAccount {
  String getName();

  void handleEvent(byte state, String message);

  boolean isActive();

  void setValue(String text);

  String getValue();
}
