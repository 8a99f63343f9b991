/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: only what the contact loaders call.
 */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
