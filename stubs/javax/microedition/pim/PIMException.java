package javax.microedition.pim;

/**
 * JSR-75 PIM API: PIMException, which no served MicroEmulator jar has.
 */
public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
