package javax.microedition.pim;

import java.util.Enumeration;

/**
 * JSR-75 PIM API: PIMList, which no served MicroEmulator jar has. Only the members ContactCache
 * calls are declared.
 */
public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
