/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: only what the contact loaders call,
 * with the JSR-75 constant values. The phone book is the text file named by the system property
 * "pim.contacts.file", one contact a line: formatted name;nickname;number;number... A name written
 * family|given|other is a structured name instead, as a contact with no formatted name has. A
 * missing file refuses access with a PIMException, as a phone that denies it does.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int listType, int mode) throws PIMException {
        if (listType != CONTACT_LIST || mode != READ_ONLY) {
            throw new PIMException("only the contact list can be read");
        }
        String file = System.getProperty("pim.contacts.file");
        if (file == null) {
            throw new PIMException("no contacts file");
        }
        final Vector contacts = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        contacts.addElement(new FileContact(line.split(";")));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        return new ContactList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public boolean isSupportedField(int field) {
                return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.NICKNAME
                        || field == Contact.TEL;
            }

            public void close() {
            }
        };
    }

    /** One line of the contacts file: name, nickname, then the numbers. */
    private static class FileContact implements Contact {
        private final String[] fields;
        /** The structured name's five parts (family, given, other, prefix, suffix), or null. */
        private String[] name;

        FileContact(String[] fields) {
            this.fields = fields;
            if (fields[0].indexOf('|') >= 0) {
                String[] parts = fields[0].split("\\|");
                name = new String[5];
                for (int i = 0; i < parts.length && i < 3; i++) {
                    name[i] = parts[i].length() > 0 ? parts[i] : null;
                }
                fields[0] = "";
            }
        }

        private int first(int field) {
            return field == FORMATTED_NAME ? 0 : field == NICKNAME ? 1 : field == TEL ? 2 : -1;
        }

        public int countValues(int field) {
            if (field == NAME) {
                return name == null ? 0 : 1;
            }
            int first = first(field);
            if (first < 0 || first >= fields.length || fields[first].length() == 0) {
                return 0;
            }
            return field == TEL ? fields.length - 2 : 1;
        }

        public String getString(int field, int index) {
            if (field == NAME) {
                throw new IllegalArgumentException("the name is a string array");
            }
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            return fields[first(field) + index];
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME) {
                throw new IllegalArgumentException("field " + field + " is not a string array");
            }
            if (index != 0 || name == null) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            return (String[]) name.clone();
        }
    }
}
