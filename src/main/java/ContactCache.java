/*
 * Reads every PIM contact list once into two parallel static vectors, with a display name and a
 * phone number per entry, so entry i of one matches entry i of the other. loadContacts must run
 * before size, getName, getValue or lookupValue, because those methods read the vectors it
 * creates. Lists are opened read-only, and later changes to the phone's contacts are not picked
 * up.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class ContactCache {
    private static Vector names;
    private static Vector values;
    
    public ContactCache() {
    }
    
    public static void loadContacts() {
        // The vectors are created before any reading, so a load that failed part-way still counts
        // as done and is not retried.
        if(names != null) {
            return;
        }
        names = new Vector();
        values = new Vector();
        // Any failure outside a single item, such as opening a list, ends the load silently and
        // keeps the entries read so far.
        try {
            String[] listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
            for(int l = 0; l < listNames.length; l++) {
                PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[l]);
                Enumeration items = list.items();
                while(items.hasMoreElements()) {
                    try {
                        PIMItem pIMItem = (PIMItem)items.nextElement();
                        String[] nameParts = null;
                        String nick = "";
                        // NAME is tried first as a string array, then as a single string, then
                        // FORMATTED_NAME the same two ways; if the last attempt throws, the outer
                        // catch skips the item.
                        try {
                            nameParts = pIMItem.getStringArray(Contact.NAME, 0);
                        } catch(Throwable e) {
                            try {
                                nameParts = new String[] {pIMItem.getString(Contact.NAME, 0)};
                            } catch(Throwable e1) {
                                try {
                                    nameParts = pIMItem.getStringArray(Contact.FORMATTED_NAME, 0);
                                } catch(Throwable e2) {
                                    nameParts = new String[] {pIMItem.getString(Contact.FORMATTED_NAME, 0)};
                                }
                            }
                        }
                        // Each kept part is followed by a space, so parts Ann and Lee give "Ann
                        // Lee "; parts that are null, empty or the text null are dropped.
                        for(int i = 0; i < nameParts.length; i++) {
                            if((nameParts[i] != null) && !nameParts[i].equals("null") && !nameParts[i].equals("")) {
                                nick = nick + nameParts[i] + " ";
                            }
                        }
                        // The number is read before either vector grows. If the item has no
                        // readable number this throws and the item is skipped, so the two vectors
                        // stay the same length.
                        String number = pIMItem.getString(Contact.TEL, 0);
                        names.addElement(nick);
                        values.addElement(number);
                        if(names.size() >= 1000) {
                            break;
                        }
                    } catch(Throwable e) {
                        continue;
                    }
                }
                list.close();
            }
        } catch(Throwable t) {
        }
    }

    public static int size() {
        return names.size();
    }
    
    public static String getName(int i) {
        return (String)names.elementAt(i);
    }
    
    public static String lookupValue(String name) {
        for(int i = 0; i < names.size(); i++) {
            // This is an exact match that includes the trailing space, so callers should pass a
            // name taken from getName. With duplicate names the first entry's number is returned,
            // and null is returned when nothing matches.
            if(getName(i).equals(name)) {
                return (String)values.elementAt(i);
            }
        }
        return null;
    }
    
    public static String getValue(int i) {
        return (String)values.elementAt(i);
    }
}
