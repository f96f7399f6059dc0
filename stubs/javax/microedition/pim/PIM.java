package javax.microedition.pim;

/**
 * JSR-75 PIM API: PIM, which no served MicroEmulator jar has. Only the members ContactCache calls
 * are declared, with the standard constant values. getInstance returns the phone book stand-in
 * (PhoneBook), since the emulator has no PIM implementation.
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PhoneBook(System.getProperty("phonebook"));
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
