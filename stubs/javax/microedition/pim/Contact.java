package javax.microedition.pim;

/**
 * JSR-75 PIM API: Contact, which no served MicroEmulator jar has. Only the field ids ContactCache
 * reads are declared, with their standard values.
 */
public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
}
