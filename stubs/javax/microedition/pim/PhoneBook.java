package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's address book, since the emulator has no PIM implementation. It is one
 * read-only contact list. Each items() call reads the plain UTF-8 text file given to the
 * constructor (PIM passes the system property "phonebook"): one "name;number" line per contact;
 * blank lines and lines starting with # are skipped. A missing file gives an empty list.
 */
final class PhoneBook extends PIM implements PIMList {
    static final String LIST_NAME = "Contacts";

    private final String path;

    PhoneBook(String path) {
        this.path = path;
    }

    public String[] listPIMLists(int pimListType) {
        if (pimListType == CONTACT_LIST) {
            return new String[] {LIST_NAME};
        }
        return new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        if (mode != READ_ONLY) {
            throw new PIMException("the phone book is read-only");
        }
        return this;
    }

    /** Nothing is held open: each items() call reads the file and closes it. */
    public void close() {
    }

    public Enumeration items() throws PIMException {
        Vector entries = new Vector();
        if (path == null || !new File(path).isFile()) {
            return entries.elements();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    int sep = line.indexOf(';');
                    if (sep < 0) {
                        entries.addElement(new PhoneBookEntry(line, null));
                    } else {
                        entries.addElement(new PhoneBookEntry(line.substring(0, sep).trim(), line.substring(sep + 1).trim()));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + path + ": " + e.getMessage());
        }
        return entries.elements();
    }
}
