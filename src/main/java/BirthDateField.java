/**
 * Combines a numeric day StatusItem, a month DropdownItem filled from AppConstants.monthNames and
 * a numeric year StatusItem into one UserAccount, which is registered with AccountRegistry when
 * constructed and whose value reads "year-month-day". It is the listener of its own items. Entered
 * day and year text is parsed, checked with FormValidator and the result reported back on that
 * item, and a month choice stores a one-based month. The owner given to the constructor hears
 * onValueEntered or onValueSet only once the stored day, month and year pass isValidBirthdate.
 * setValue pushes a stored date into the three items.
 */
class BirthDateField implements ChoiceListener, UserAccount, AccountListener {
  private StatusItem birthDayField;
  private DropdownItem monthChoice;
  private StatusItem birthYearField;
  
  /**
   * Zero means unset. The month is one-based, so January is 1, and is set only by onChoice or
   * setValue.
   */
  private int day;
  private int month;
  private int year;
  
  private AccountListener owner;

  public BirthDateField(ItemActionListener actionListener, AccountListener accountListener) {
    owner = accountListener;
    birthDayField = new StatusItem("birthDay", "Your Birth Day", 2, null, actionListener, this);
    birthDayField.setNumeric(true);
    monthChoice = new DropdownItem("Your Birth Month", this);
    for (int mi = 0; mi < AppConstants.monthNames.length; mi++) {
      monthChoice.addCommand(AppConstants.monthNames[mi]);
    }
    birthYearField = new StatusItem("birthYear", "Your Birth Year", 4, null, actionListener, this);
    birthYearField.setNumeric(true);
    AccountRegistry.register(this);
  }

  public Item getDayField() {
    return birthDayField;
  }

  public Item getMonthField() {
    return monthChoice;
  }

  public Item getYearField() {
    return birthYearField;
  }

  public String getName() {
    return "birthDate";
  }

  /**
   * Events for the date as a whole are shown on the year item only.
   */
  public void handleEvent(byte eventCode, String errorMessage) {
    birthYearField.handleEvent(eventCode, errorMessage);
  }

  public boolean isActive() {
    // Only the day and year items are checked; the month dropdown never makes the date inactive.
    return birthDayField.isActive() && birthYearField.isActive();
  }

  public void setValue(String birthDate) {
    if (birthDate.equals("")) {
      day = 0;
      month = 0;
      year = 0;
      birthYearField.setValue("");
      monthChoice.setText("Please Select...");
      birthDayField.setValue("");
      birthYearField.handleEvent((byte) -3, null);
      monthChoice.handleEvent((byte) -3, null);
      birthDayField.handleEvent((byte) -3, null);
      owner.onValueSet(this);
      return;
    }
    // format is year-month-day
    String[] birthDateParts = TextUtil.splitByChar(birthDate, '-');
    // For "1990-7-15" this gives year 1990, month 7 and day 15, and selects monthNames[6]. Fewer
    // than three parts, or a part that is not a number, makes this throw.
    year = Integer.parseInt(birthDateParts[0]);
    month = Integer.parseInt(birthDateParts[1]);
    day = Integer.parseInt(birthDateParts[2]);
    birthYearField.setValue(birthDateParts[0]);
    monthChoice.setValue(AppConstants.monthNames[month - 1]);
    birthDayField.setValue(birthDateParts[2]);
    owner.onValueSet(this);
  }

  public String getValue() {
    // Parts are not zero-padded, so 5 July 1990 gives "1990-7-5" and an unset date gives "0-0-0".
    return year + "-" + month + "-" + day;
  }

  private int parseIntOrZero(String value) {
    if (value.trim().equals("")) return 0;
    return Integer.parseInt(value);
  }
  
  public void onValueEntered(UserAccount account) {
    if (account == birthDayField) {
      day = parseIntOrZero(account.getValue());
      // The day is judged together with the month and year stored so far.
      if (!FormValidator.isValidDate(day, month, year)) {
        account.handleEvent((byte) 0, "Please enter a valid day");
        return;
      }
      account.handleEvent((byte) 1, null);
    } else if (account == birthYearField) {
      year = parseIntOrZero(account.getValue());
      if (!FormValidator.isValidYear(year)) {
        account.handleEvent((byte) 0, "Please enter a valid year");
        return;
      }
      account.handleEvent((byte) 1, null);
    }
    // The owner hears of the date only when all three stored parts together form a valid
    // birthdate, whichever item triggered the check.
    if (FormValidator.isValidBirthdate(day, month, year)) {
      owner.onValueEntered(this);
    }
  }

  public void onAccountStateChanged(UserAccount account, boolean active) {
    //not needed
  }

  public void onValueSet(UserAccount account) {
    if (FormValidator.isValidBirthdate(day, month, year)) {
      owner.onValueSet(this);
    }
  }

  public void onChoice(DropdownItem item, String choice) {
    // getSelectedIndex is zero-based, so the first entry gives month 1.
    month = item.getSelectedIndex() + 1;
    birthDayField.handleEvent((byte) -1, null);
  }
}
