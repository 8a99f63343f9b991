/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: only what the contact loaders call,
 * with the JSR-75 field numbers.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int TEL = 115;
    int TITLE = 116;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int NAME_OTHER = 2;
}
