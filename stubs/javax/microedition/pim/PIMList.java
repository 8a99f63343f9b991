/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: only what the contact loaders call.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
