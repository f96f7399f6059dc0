/**
 * Static checks for form input: minimum text lengths, and a birthdate test that accepts a year
 * from 1900 to 2020, a month from 1 to 12, and a day bounded by that month's length, with February
 * capped at 29 whatever the year.
 */
public class FormValidator {
  public static final int[] LONG_MONTHS = new int[] { 1, 3, 5, 7, 8, 10, 12 };

  /**
   * True from 7 characters up.
   */
  public static boolean isLongMobileNumber(String value) {
    return (value.length() > 6);
  }

  public static boolean isLongEnough(String value) {
    if(value.length() < 3) return false;
    return true;
  }

  public static boolean isValidDate(int day, int month, int year) {
    if(day < 1) return false;

    // Unknown month, allow up to 31 days.
    if(month < 1 || month > 12) {
      if(day > 31) return false;
    }

    // Case for February.
    else if(month == 2) {
      if(day > 29) return false;
    }

    // Switch between 30 and 31 days based on month.
    else {
      // Months listed in LONG_MONTHS allow 31 days and the other months except February allow 30,
      // so day 31 of month 4 fails.
      if(TextUtil.containsInt(LONG_MONTHS, month)) {
        if(day > 31) return false;
      }
      else {
        if(day > 30) return false;
      }
    }

    return true;
  }

  public static boolean isValidMonth(int month) {
    if(month < 1) return false;
    if(month > 12) return false;
    return true;
  }

  public static boolean isValidYear(int year) {
    if(year < 1900) return false;
    if(year > 2020) return false;
    return true;
  }

  public static boolean isValidBirthdate(int day, int month, int year) {
    return (isValidYear(year) && isValidMonth(month) && isValidDate(day, month, year));
  }
}
