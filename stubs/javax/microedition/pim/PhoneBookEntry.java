package javax.microedition.pim;

/**
 * Stand-in for one contact of the phone book stand-in (PhoneBook). Like a phone that keeps only a
 * display name and one number, it has the string fields FORMATTED_NAME and TEL (each with one
 * value, index 0) and no string-array fields such as NAME.
 */
final class PhoneBookEntry implements Contact {
    private final String name;
    private final String number;

    PhoneBookEntry(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getString(int field, int index) {
        String value;
        if (field == FORMATTED_NAME) {
            value = name;
        } else if (field == TEL) {
            value = number;
        } else {
            throw new IllegalArgumentException("no string field " + field + " in this phone book");
        }
        if (index != 0 || value == null) {
            throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
        }
        return value;
    }

    public String[] getStringArray(int field, int index) {
        throw new IllegalArgumentException("no string array field " + field + " in this phone book");
    }
}
