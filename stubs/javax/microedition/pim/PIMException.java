/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: only what the contact loaders call.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
