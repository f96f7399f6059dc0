package javax.microedition.pim;

/**
 * JSR-75 PIM API: PIMItem, which no served MicroEmulator jar has. Only the members ContactCache
 * calls are declared.
 */
public interface PIMItem {
    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
