package javax.microedition.pim;

import java.util.Enumeration;

/**
 * JSR-75 PIM API: PIMList, which no served MicroEmulator jar has. Only the member ContactCache
 * calls is declared.
 */
public interface PIMList {
    Enumeration items() throws PIMException;
}
