/*
 * Converts between Java strings and two byte encodings, and measures, wraps and draws glyph-byte
 * text with a bitmap font. Positions in charTable form one encoding, used by decode, encodeString
 * and the stream readers and writers. The other is the font's own glyph code from charToGlyph,
 * used by toByte, encodeBytes and the pack, wrap, measure and draw methods. Text resources are
 * loaded by packText or packStrict, optionally XOR-decoded and turned into glyph bytes, split into
 * rows by the wrap methods (with hyphenate adding -84 break markers first when asked), and drawn
 * by drawText or drawRichText with a clip per glyph. The wrap methods and the string readers and
 * writers share the stream field, which the constructor leaves unset.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

public class TextCodec {

    /**
     * font supplies the glyph codes used by toByte and encodeBytes and the metrics for measuring;
     * config is only stored in reader.
     */
    public TextCodec(Config config, BitmapFont font) {
        this.sentinel = (short) 172;
        this.fontMarker = 62;
        this.reader = config;
        this.font = font;
    }

    /**
     * Maps each byte, read unsigned, to the charTable character at that position; a position past
     * the table's end becomes a space, and null or empty input gives "". Each step rebuilds the
     * whole string, so the work grows with the square of the length.
     */
    public String decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            char ch = ' ';
            int index = bytes[i];
            // Reading the byte unsigned makes -1 look up position 255 instead of a negative index.
            if (index < 0) index += 256;
            if (index < charTable.length()) {
                ch = charTable.charAt(index);
            }
            result = new StringBuffer().append(result).append(ch).toString();
        }
        return result;
    }

    /**
     * Same mapping as decode, but an out-of-range position uses charTable position 0, which is
     * also a space, and a null array throws because its length is read first.
     */
    static final String decodeClamped(byte[] bytes) {
        int len = bytes.length;
        String result = "";

        for (int i = 0; i < len; i++) {
            int index = bytes[i];
            if (index < 0) index += 256;
            if (index >= charTable.length()) index = 0;
            result = new StringBuffer().append(result).append("").append(charTable.charAt(index)).toString();
        }
        return result;
    }

    /**
     * Decodes every row with decodeClamped into an array of the same length; a null row throws.
     */
    static final String[] decodeAll(byte[][] data) {
        int len = data.length;
        String[] result = new String[len];
        for (int i = 0; i < len; i++) {
            result[i] = decodeClamped(data[i]);
        }
        return result;
    }

    /**
     * Single-byte form of decodeClamped: value & 0xFF reads the byte unsigned, so -1 looks up
     * position 255, falling back to position 0 when the table is shorter.
     */
    final char toChar(byte value) {
        int index = value & 0xFF;
        if (index >= charTable.length()) {
            index = 0;
        }
        return charTable.charAt(index);
    }

    /**
     * Uses the font's glyph code, not the charTable position, so the result matches bytes from
     * encodeBytes and the pack methods but not from encodeString; the cast keeps only the low 8
     * bits.
     */
    final byte toByte(char ch) {
        return (byte) font.charToGlyph(ch);
    }

    /**
     * Returns 0 when equal, -2 or 2 for an ordering decided by the last byte, and 10 when the
     * sequences cannot be ordered. Only a is case-folded through the forward remap, so b must
     * already be folded for case to be ignored.
     */
    public final int compareSequence(byte[] a, byte[] b, int len) {
        // Too short an input gives 10, the same as a mismatch, rather than an exception.
        if (a.length < len || b.length < len) {
            return 10;
        }

        // The fold works on a copy of a's first len bytes, so the caller's array keeps its case.
        byte[] buf = new byte[len];
        System.arraycopy(a, 0, buf, 0, len);

        boolean upper = true;
        if (upper) {
            for (int i = 0; i < buf.length; i++) {
                int v = buf[i];
                if (v < 0) v += 256;
                // In charTable positions this moves 'A'..'Z' (33..58) to 'a'..'z' (100..125) and
                // the capital Cyrillic block (64..95) to the lowercase one (131..162); a shifted
                // value never falls into the second range, so no byte is shifted twice.
                if (v >= 33 && v <= 58) {
                    v += 67;
                }
                if (v >= 64 && v <= 95) {
                    v += 67;
                }
                buf[i] = (byte) v;
            }
        }

        byte[] ref = b;
        // Any difference before the last byte means the pair is not ordered here, so 10 comes back
        // instead of -2 or 2.
        for (int i = 0; i < len - 1; i++) {
            if (buf[i] != ref[i]) {
                return 10;
            }
        }

        if (buf[len - 1] == ref[len - 1]) {
            return 0;
        }

        int lastBuf = buf[len - 1];
        int lastRef = ref[len - 1];
        if (lastBuf < 0) lastBuf += 256;
        if (lastRef < 0) lastRef += 256;

        // Adding 1000 to both letter blocks sorts them after every other byte: 'b' at 101 stays
        // 101 while Cyrillic 'а' at 131 becomes 1131, so 'b' against 'а' returns -2.
        if ((lastBuf >= 64 && lastBuf <= 95) || (lastBuf >= 131 && lastBuf <= 162)) {
            lastBuf += 1000;
        }
        if ((lastRef >= 64 && lastRef <= 95) || (lastRef >= 131 && lastRef <= 162)) {
            lastRef += 1000;
        }

        if (lastBuf < lastRef) return -2;
        if (lastBuf > lastRef) return 2;
        return 10;
    }

    /**
     * Compares only the first len bytes; returns false rather than throwing when either array is
     * shorter than len, and true when len is 0 or negative.
     */
    public final boolean startsWithPrefix(byte[] data, byte[] prefix, int len) {
        if (data.length < len || prefix.length < len) {
            return false;
        }
        boolean match = true;
        for (int i = 0; match && i < len; i++) {
            if (data[i] != prefix[i]) {
                match = false;
            }
        }
        return match;
    }

    /**
     * Applies the same case fold and letter-block weighting as compareSequence to two single
     * bytes, then tests them by mode: -2 is <, -1 is <=, 0 is ==, 1 is >=, 2 is >, and any other
     * mode gives false. With upper false the bytes are still compared unsigned, so -1 counts as
     * 255.
     */
    public final boolean compareChars(byte a, byte b, boolean upper, int mode) {
        int va = (upper ? remapByte(a, false) : a) & 0xFF;
        int vb = (upper ? remapByte(b, false) : b) & 0xFF;

        if ((va >= 64 && va <= 95) || (va >= 131 && va <= 162)) {
            va += 1000;
        }
        if ((vb >= 64 && vb <= 95) || (vb >= 131 && vb <= 162)) {
            vb += 1000;
        }

        boolean result = false;
        switch (mode) {
            case -2:
                result = va < vb;
                break;
            case -1:
                result = va <= vb;
                break;
            case 0:
                result = va == vb;
                break;
            case 1:
                result = va >= vb;
                break;
            case 2:
                result = va > vb;
                break;
        }
        return result;
    }

    /**
     * Strips newline and carriage-return bytes from both ends, one new array per byte removed, but
     * never below one byte: {nl, x, nl} becomes {x} while a lone {nl} is returned as is. When
     * nothing is stripped the same array comes back.
     */
    public final byte[] trimNewlines(byte[] data) {
        // The codes come from the font, so the input must be glyph bytes rather than charTable
        // positions.
        byte nl = toByte('\n');
        byte cr = toByte('\r');
        if (data == null || data.length <= 0) {
            return data;
        }
        byte[] trimmed = data;

        while (trimmed.length >= 2 && (trimmed[0] == nl || trimmed[0] == cr)) {
            byte[] inner = new byte[trimmed.length - 1];
            System.arraycopy(trimmed, 1, inner, 0, trimmed.length - 1);
            trimmed = inner;
        }

        while (trimmed.length >= 2 && (trimmed[trimmed.length - 1] == nl || trimmed[trimmed.length - 1] == cr)) {
            byte[] cut = new byte[trimmed.length - 1];
            System.arraycopy(trimmed, 0, cut, 0, trimmed.length - 1);
            trimmed = cut;
        }

        return trimmed;
    }

    /**
     * Replaces each row in place and returns the same outer array; a null or empty list comes back
     * unchanged.
     */
    public final byte[][] trimNewlinesAll(byte[][] list) {
        if (list == null || list.length <= 0) {
            return list;
        }
        for (int i = 0; i < list.length; i++) {
            list[i] = trimNewlines(list[i]);
        }
        return list;
    }

    /**
     * Same trimming as trimNewlines for 0 bytes, again keeping at least one byte, so {0, 0}
     * becomes {0}.
     */
    public final byte[] trimZeros(byte[] data) {
        if (data == null || data.length <= 0) {
            return data;
        }
        byte[] trimmed = data;

        while (trimmed.length >= 2 && trimmed[0] == 0) {
            byte[] inner = new byte[trimmed.length - 1];
            System.arraycopy(trimmed, 1, inner, 0, trimmed.length - 1);
            trimmed = inner;
        }

        while (trimmed.length >= 2 && trimmed[trimmed.length - 1] == 0) {
            byte[] cut = new byte[trimmed.length - 1];
            System.arraycopy(trimmed, 0, cut, 0, trimmed.length - 1);
            trimmed = cut;
        }

        return trimmed;
    }

    /**
     * Trims every row in place with trimZeros and returns the same outer array.
     */
    public final byte[][] trimZerosAll(byte[][] list) {
        if (list == null || list.length <= 0) {
            return list;
        }
        for (int i = 0; i < list.length; i++) {
            list[i] = trimZeros(list[i]);
        }
        return list;
    }

    /**
     * Two nulls count as equal; one null or different lengths count as unequal; otherwise every
     * byte must match.
     */
    boolean equalsArray(byte[] a, byte[] b) {
        if (a == null && b == null) return true;
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /**
     * Counts rows that begin with key and returns the index of the match numbered nth from zero:
     * with matches at rows 0 and 3, nth 1 gives 3. A null key matches every row, a null row never
     * matches a non-null key, and -1 means too few matches.
     */
    final short indexOfNth(byte[][] list, byte[] key, int nth) {
        if (list == null) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (startsWith(list[i], key)) {
                if (count >= nth) {
                    return (short) i;
                }
                count++;
            }
        }
        return -1;
    }

    /**
     * Reads one byte block from stream and decodes it through charTable, pairing with writeString.
     */
    final String readString() {
        return decode(stream.readBytes());
    }

    /**
     * Expects a short count followed by that many strings, as writeStrings writes them; a count of
     * 0 gives null, not an empty array.
     */
    final String[] readStringArray() {
        short count = stream.readShort();
        if (count == 0) {
            return null;
        }
        String[] list = new String[count];
        for (int i = 0; i < count; i++) {
            list[i] = readString();
        }
        return list;
    }

    /**
     * Returns a new array with bytes moved between case blocks: forward adds 67 to 33..58 and
     * 64..95, reverse subtracts 67 from 100..125 and 131..162. Forward then reverse gives back the
     * original for those blocks, for example 64 to 131 and back; null or empty input is returned
     * itself.
     */
    public final byte[] remapBytes(byte[] data, boolean reverse) {
        if (data != null && data.length > 0) {
            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                int v = data[i];
                if (v < 0) v += 256;
                if (reverse) {
                    if (v >= 100 && v <= 125) {
                        v -= 67;
                    }
                    if (v >= 131 && v <= 162) {
                        v -= 67;
                    }
                } else {
                    if (v >= 33 && v <= 58) {
                        v += 67;
                    }
                    if (v >= 64 && v <= 95) {
                        v += 67;
                    }
                }
                result[i] = (byte) v;
            }
            return result;
        } else {
            return data;
        }
    }

    /**
     * Single-value form of remapBytes; a negative value is first read as its unsigned byte and the
     * result is cast back, so forward 64 returns 131, which as a byte is -125.
     */
    public final byte remapByte(int value, boolean reverse) {
        if (value < 0) value += 256;
        if (reverse) {
            if (value >= 100 && value <= 125) {
                value -= 67;
            }
            if (value >= 131 && value <= 162) {
                value -= 67;
            }
        } else {
            if (value >= 33 && value <= 58) {
                value += 67;
            }
            if (value >= 64 && value <= 95) {
                value += 67;
            }
        }
        return (byte) value;
    }

    /**
     * A width of 1000000 is only reached by extremely wide text, so rows otherwise end only at
     * newline, carriage-return and '#' bytes and at the end of the data.
     */
    public final byte[][] splitLines(byte[] data) {
        return wrapWithFlags(data, font, 1000000, true, true);
    }

    /**
     * A null prefix matches anything, null data included; otherwise data must be at least as long
     * and agree on every prefix byte.
     */
    boolean startsWith(byte[] data, byte[] prefix) {
        if (prefix == null) {
            return true;
        }
        if (data == null && prefix != null) {
            return false;
        }
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new array holding a's bytes followed by b's; neither input changes, and a null
     * argument throws.
     */
    final byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        int offset = a.length;
        System.arraycopy(a, 0, result, 0, a.length);
        a = null;
        System.arraycopy(b, 0, result, offset, b.length);
        return result;
    }

    /**
     * Joins left to right through concat, one intermediate array per step; concat6 likewise makes
     * five new arrays to join six.
     */
    final byte[] concat3(byte[] a, byte[] b, byte[] c) {
        byte[] tmp = concat(a, b);
        a = null;
        b = null;
        return concat(tmp, c);
    }

    final byte[] concat4(byte[] a, byte[] b, byte[] c, byte[] d) {
        byte[] tmp = concat3(a, b, c);
        a = null;
        b = null;
        c = null;
        return concat(tmp, d);
    }

    final byte[] concat5(byte[] a, byte[] b, byte[] c, byte[] d, byte[] e) {
        byte[] tmp = concat4(a, b, c, d);
        a = null;
        b = null;
        c = null;
        d = null;
        return concat(tmp, e);
    }

    final byte[] concat6(byte[] a, byte[] b, byte[] c, byte[] d, byte[] e, byte[] f) {
        byte[] tmp = concat5(a, b, c, d, e);
        a = null;
        b = null;
        c = null;
        d = null;
        e = null;
        return concat(tmp, f);
    }

    /**
     * Inverse of decode: each character becomes the position of its first occurrence in charTable,
     * so 'A' becomes 33, and a character missing from the table becomes 0, which decodes as a
     * space. Null input gives null.
     */
    public byte[] encodeString(String str) {
        if (str == null || str == "") {
            return null;
        }
        byte[] result = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            result[i] = 0;
            char ch = str.charAt(i);
            for (int j = 0; j < charTable.length(); j++) {
                if (charTable.charAt(j) == ch) {
                    result[i] = (byte) j;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps through the font's glyph codes rather than charTable, one byte per char, so the output
     * suits the measuring, wrapping and drawing methods; a null string throws.
     */
    final byte[] encodeBytes(String str) {
        int len = str.length();
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) font.charToGlyph(str.charAt(i));
        }
        return result;
    }

    /**
     * Applies encodeBytes to every string, keeping the array's shape; encodeTable does the same
     * one level deeper.
     */
    final byte[][] encodeStrings(String[] data) {
        int len = data.length;
        byte[][] result = new byte[len][];
        for (int i = 0; i < len; i++) {
            result[i] = encodeBytes(data[i]);
        }
        return result;
    }

    final byte[][][] encodeTable(String[][] data) {
        int len = data.length;
        byte[][][] result = new byte[len][][];
        for (int i = 0; i < len; i++) {
            result[i] = encodeStrings(data[i]);
        }
        return result;
    }

    /**
     * Returns the field numbered skip, from zero, between bytes equal to ch's glyph code. With
     * reverse true the scan runs forward and counts fields from the start; with reverse false it
     * runs backward and counts from the end. For "a,b,c", reverse true with skip 1 gives "b" and
     * reverse false with skip 0 gives "c". A skip past the last separator gives the outermost
     * field in scan order, and no separator gives a copy of the whole array.
     */
    final byte[] cutField(byte[] data, char ch, boolean reverse, int skip) {
        if (data == null || data.length <= 0) {
            return data;
        }
        int cutStart = 0;
        int cutLen = data.length;
        byte key = toByte(ch);
        int step = reverse ? 1 : -1;
        // lastSep marks where the current field starts in scan order: just after the last
        // separator passed when moving forward, at that separator when moving backward.
        int lastSep = reverse ? 0 : data.length;
        int start = (step > 0) ? 0 : (data.length - 1);
        for (int i = start; i < data.length && i >= 0; i += step) {
            if (data[i] == key) {
                if (skip <= 0) {
                    if (reverse) {
                        if (lastSep > cutStart) {
                            cutStart = lastSep;
                        }
                        cutLen = i - lastSep;
                    } else {
                        cutStart = i + 1;
                        cutLen = lastSep - cutStart;
                    }
                    break;
                }
                skip--;
                lastSep = reverse ? i + 1 : i;
            }
        }
        // Past the last separator passed, the field runs to the end (or from the start).
        if (reverse) {
            if (lastSep > cutStart) {
                cutStart = lastSep;
                cutLen = data.length - cutStart;
            }
        } else if (lastSep < cutStart + cutLen) {
            // After a backward break cutStart + cutLen already equals lastSep, so this only trims
            // when no break happened: cutStart is then 0 and the result is the bytes before the
            // last separator passed, for example "a" from "a,b,c" with skip 5.
            cutLen = lastSep - cutStart;
        }
        byte[] result = new byte[cutLen];
        System.arraycopy(data, cutStart, result, 0, cutLen);
        return result;
    }

    /**
     * With fromStart true returns the bytes before the first separator, otherwise the bytes after
     * the last one: "a" or "c" for "a,b,c". Without a separator a full copy comes back, and a
     * trailing separator with fromStart false gives an empty array.
     */
    final byte[] cutAtDelimiter(byte[] data, char separator, boolean fromStart) {
        if (data == null || data.length <= 0) {
            return data;
        }
        int cutStart = 0;
        int cutLen = data.length;
        byte key = toByte(separator);
        int step = fromStart ? 1 : -1;
        int start = (step > 0) ? 0 : (data.length - 1);
        int i = start;
        while (i < data.length && i >= 0) {
            if (data[i] == key) {
                if (fromStart) {
                    cutLen = i;
                } else {
                    cutStart = i + 1;
                    cutLen = data.length - cutStart;
                }
                break;
            }
            i += step;
        }
        byte[] result = new byte[cutLen];
        System.arraycopy(data, cutStart, result, 0, cutLen);
        return result;
    }

    /**
     * Writes charTable positions through stream.writeBytes so readString can decode them;
     * characters missing from the table come back as spaces.
     */
    final void writeString(String text) {
        byte[] encoded = encodeString(text);
        stream.writeBytes(encoded);
    }

    /**
     * Writes a short count followed by each string, mirroring readStringArray.
     */
    final void writeStrings(String[] list) {
        if (list == null || list.length <= 0) {
            // A zero count is written as two zero bytes straight into the buffer; byte order does
            // not matter for zero, and readStringArray turns it into null.
            stream.buffer[stream.position] = 0;
            stream.position++;
            stream.buffer[stream.position] = 0;
            stream.position++;
            return;
        }
        int len = list.length;
        stream.writeShort((short) len);
        for (int i = 0; i < len; i++) {
            writeString(list[i]);
        }
    }

    /**
     * Advance of one glyph byte: spacing plus its metrics[2] width when that width is positive,
     * else 0, and always 0 for -82 and -83, matching measureRange. The sum is cast to byte, so an
     * advance above 127 comes back negative.
     */
    public byte advanceOf(byte value) {
        int width = 0;
        if (font.metrics[2][value + (value < 0 ? 256 : 0)] > 0) {
            width = font.spacing + font.metrics[2][value + (value < 0 ? 256 : 0)];
        }
        if (value == -82 || value == -83) {
            width = 0;
        }
        return (byte) width;
    }

    /**
     * Changes data in place and returns the same array; XOR with the same key restores it. A key
     * from 0 to 255 is applied to every byte, while a larger key is applied, by its low eight
     * bits, to the first byte only, because key is set to 0 after it.
     */
    public static final byte[] xorBytes(byte[] data, int key) {
        int len = data.length;
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key);
            if (key > 255) {
                key = 0;
            }
        }
        return data;
    }

    private final byte[] xorBytesInPlace(byte[] data, int key) {
        int len = data.length;
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key);
            if (key > 255) {
                key = 0;
            }
        }
        return data;
    }

    /**
     * Draws glyph bytes left to right with the font passed in, which is used instead of the font
     * field. Anchor bits follow Graphics: 32 (BOTTOM) lifts the text one line, 2 (VCENTER) half a
     * line, 8 (RIGHT) moves it left by the full width and 1 (HCENTER) by half; TOP and LEFT need
     * no shift.
     */
    final void drawText(Graphics g, BitmapFont font, byte[] text, int x, int y, int align) {
        int originX = x;
        // originY is the baseline: y plus the cached line height minus the font's top padding.
        int originY = y + font.cachedLineHeight - font.topPadding;
        int len = text.length;
        int shiftX = 0;
        int shiftY = 0;
        int lineH = font.cachedLineHeight;
        int width = 0;

        for (int i = 0; i < len; i++) {
            // Unlike measureRange, every byte adds spacing plus its width here, zero-width glyphs
            // and -82 and -83 included.
            width += font.spacing + font.metrics[2][text[i] + (text[i] < 0 ? 256 : 0)];
        }

        if ((align & 32) > 0) {
            shiftY -= lineH;
        }
        if ((align & 2) > 0) {
            shiftY -= lineH >> 1;
        }
        // For a width of 40 and a line height of 12, align 1 | 32 gives shiftX -20 and shiftY -12.
        if ((align & 8) > 0) {
            shiftX -= width;
        }
        if ((align & 1) > 0) {
            shiftX -= width >> 1;
        }

        int startX = originX + shiftX;
        int startY = originY + shiftY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int curX = startX;
        int curY = startY;

        for (int i = 0; i < len; i++) {
            int prevX = curX;
            int prevY = curY;
            int ch = text[i];
            if (ch < 0) ch += 256;

            // metrics[2] is both the drawn width and, with spacing, the pen advance; metrics[4]
            // offsets the glyph right of the pen, and metrics[5] plus metrics[3] places its top
            // above the baseline.
            curX += font.spacing + font.metrics[2][ch];
            int gx = prevX + (font.spacing + font.metrics[4][ch]);
            int gw = font.metrics[2][ch];
            int gy = prevY - (font.metrics[5][ch] + font.metrics[3][ch]);
            int gh = font.metrics[3][ch];

            int nx = gx;
            int ny = gy;
            int nw = gw;
            int nh = gh;

            // The glyph box is intersected with the clip saved above, so setting the clip to it
            // never draws outside the caller's area; a box fully outside ends with no width or
            // height and is skipped.
            if (nx < clipX) {
                nw -= clipX - nx;
                nx = clipX;
            }
            if (ny < clipY) {
                nh -= clipY - ny;
                ny = clipY;
            }
            if (nx + nw > clipX + clipW) {
                nw = clipX + clipW - nx;
            }
            if (ny + nh > clipY + clipH) {
                nh = clipY + clipH - ny;
            }

            // The whole glyph sheet is drawn offset so that this glyph's cell, at metrics[0],
            // metrics[1] in the sheet, lands at gx, gy, and the clip shows only that cell; anchor
            // 20 is TOP | LEFT.
            if (nw > 0 && nh > 0) {
                g.setClip(nx, ny, nw, nh);
                g.drawImage(font.glyphImage,
                        gx - font.metrics[0][ch],
                        gy - font.metrics[1][ch],
                        20);
            }
        }
        // Restores the caller's clip, which each glyph replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Like drawText, but the marker byte fontMarker switches fonts. It returns the final font
     * state so the next line can carry it on.
     */
    final boolean drawRichText(Graphics g, BitmapFont font, BitmapFont altFont, byte[] text, int x, int y, int align, boolean altMode) {
        // toggle carries the font state across calls: pass the value returned for the previous
        // line so a switch spanning lines continues.
        boolean toggle = altMode;
        BitmapFont current = toggle ? altFont : font;
        int originX = x;
        int originY = y + current.cachedLineHeight - current.topPadding;
        int len = text.length;
        int shiftX = 0;
        int shiftY = 0;
        int lineH = current.cachedLineHeight;
        int width = 0;

        for (int i = 0; i < len; i++) {
            // The alignment width is summed with the starting font over every byte, marker
            // included; later font switches do not change it.
            width += current.spacing + current.metrics[2][text[i] + (text[i] < 0 ? 256 : 0)];
        }

        if ((align & 32) > 0) {
            shiftY -= lineH;
        }
        if ((align & 2) > 0) {
            shiftY -= lineH >> 1;
        }
        if ((align & 8) > 0) {
            shiftX -= width;
        }
        if ((align & 1) > 0) {
            shiftX -= width >> 1;
        }

        int startX = originX + shiftX;
        int startY = originY + shiftY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int curX = startX;
        int curY = startY;

        for (int i = 0; i < len; i++) {
            int prevX = curX;
            int prevY = curY;
            int ch = text[i] + (text[i] < 0 ? 256 : 0);

            // the marker character switches between the regular and the alternate font
            if (ch == fontMarker) {
                toggle = !toggle;
                current = toggle ? altFont : font;
            } else {
                // Unlike drawText, a zero-width glyph does not move the pen here, and marker bytes
                // are never drawn.
                if (current.metrics[2][ch] > 0) {
                    curX += current.spacing + current.metrics[2][ch];
                }
                int gx = prevX + (current.spacing + current.metrics[4][ch]);
                int gw = current.metrics[2][ch];
                int gy = prevY - (current.metrics[5][ch] + current.metrics[3][ch]);
                int gh = current.metrics[3][ch];

                int nx = gx;
                int ny = gy;
                int nw = gw;
                int nh = gh;

                if (nx < clipX) {
                    nw -= clipX - nx;
                    nx = clipX;
                }
                if (ny < clipY) {
                    nh -= clipY - ny;
                    ny = clipY;
                }
                if (nx + nw > clipX + clipW) {
                    nw = clipX + clipW - nx;
                }
                if (ny + nh > clipY + clipH) {
                    nh = clipY + clipH - ny;
                }

                if (nw > 0 && nh > 0) {
                    g.setClip(nx, ny, nw, nh);
                    g.drawImage(current.glyphImage,
                            gx - current.metrics[0][ch],
                            gy - current.metrics[1][ch],
                            20);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return toggle;
    }

    /**
     * Loads a named resource and turns it into glyph bytes. Particular first-two-byte values
     * select XOR decoding with GameUtil.xorKey or with 5; after that a leading 95 skips a two-byte
     * header, and a leading FF FE hands the data to unpackUtf16. Otherwise bytes up to the first 0
     * are read as single-byte characters, cleaned and mapped through the font. A missing or empty
     * resource gives null.
     */
    public final byte[] packText(String name, char spaceFill) {
        byte[] raw = null;
        int size = GameUtil.instance.getResourceSize(name);
        raw = GameUtil.instance.readResource(name, size);
        if (raw != null && raw.length > 0) {
            int maxLen = raw.length;
            // These checks run before the header and byte-order-mark tests, so those tests see the
            // decoded bytes.
            if (raw.length > 1 && raw[0] == 59 && raw[1] == 67) {
                raw = GameUtil.xorBytes(raw, GameUtil.xorKey);
            } else if (raw.length > 1 && raw[0] == -101 && raw[1] == -101) {
                raw = GameUtil.xorBytes(raw, GameUtil.xorKey);
            } else if (raw.length > 1 && raw[0] == 90 && raw[1] == 35) {
                raw = xorBytes(raw, 5);
            }

            int n = 0;
            if (raw.length >= 1 && raw[0] == 95) {
                n = 2;
            }
            // FF FE is the UTF-16 little-endian byte order mark.
            if (raw.length >= 2 && raw[0] == -1 && raw[1] == -2) {
                return unpackUtf16(raw);
            }

            int start = n;
            n = 0;
            int outLen = raw.length - start;
            int end = outLen + start;

            // outLen stops at the first 0 byte after the header and maxLen is that absolute index,
            // which bounds the cleanup loop below; without a 0 both cover the rest of the data.
            for (int i = start; i < end; i++) {
                if (raw[i] == 0) {
                    outLen = i - start;
                    maxLen = i;
                    break;
                }
            }

            char[] chars = new char[outLen];
            for (int i = 0; i < outLen; i++) {
                int v = raw[i + start];
                if (v < 0) v += 256;
                chars[i] = (char) v;
            }

            for (int i = start; i < maxLen; i++) {
                int v = raw[i];
                if (v < 0) v += 256;
                if (v == 0) break;
                // Bytes equal to spaceFill and control bytes below 10 both become spaces, so with
                // spaceFill '_' the text a_b becomes "a b".
                if (v == spaceFill) {
                    chars[i - start] = ' ';
                }
                if (v < 10) {
                    chars[i - start] = ' ';
                }
                // single-byte Cyrillic to Unicode
                if (v >= 192 && v <= 255) {
                    // 192..255 shift by 848 onto U+0410..U+044F, so byte 192 becomes U+0410 and
                    // 255 becomes U+044F.
                    chars[i - start] = (char) (v + 848);
                }
            }

            byte[] result = null;
            // If a glyph lookup throws, the array is still returned with the remaining bytes left
            // at 0.
            try {
                result = new byte[chars.length];
                for (int i = 0; i < chars.length; i++) {
                    result[i] = (byte) font.charToGlyph(chars[i]);
                }
            } catch (Exception e) {
                // ignore
            }

            return result;
        }
        return null;
    }

    /**
     * A space as spaceFill leaves spaces as they are, so only control bytes below 10 are replaced.
     */
    public final byte[] packDefault(String name) {
        return packText(name, ' ');
    }

    /**
     * Same loading and decoding as packText, but converts in place inside the resource array, so
     * the result keeps the resource's full length and bytes after the first 0 stay unconverted.
     */
    public final byte[] packStrict(String name, char spaceFill) {
        byte[] raw = null;
        int size = GameUtil.instance.getResourceSize(name);
        raw = GameUtil.instance.readResource(name, size);

        if (raw != null && raw.length > 0) {
            if (raw.length > 1 && raw[0] == 59 && raw[1] == 67) {
                raw = GameUtil.xorBytes(raw, GameUtil.xorKey);
            } else if (raw.length > 1 && raw[0] == -101 && raw[1] == -101) {
                raw = GameUtil.xorBytes(raw, GameUtil.xorKey);
            } else if (raw.length > 1 && raw[0] == 90 && raw[1] == 35) {
                raw = xorBytes(raw, 5);
            }

            int n = 0;
            if (raw.length >= 1 && raw[0] == 95) {
                n = 2;
            }

            if (raw.length >= 2 && raw[0] == -1 && raw[1] == -2) {
                return unpackUtf16(raw);
            }

            int start = n;
            n = 0;
            int outLen = raw.length - start;
            int end = outLen + start;

            for (int i = start; i < end; i++) {
                if (raw[i] == 0) {
                    outLen = i - start;
                    break;
                }
            }

            // Writing raw[i] while reading raw[i + start] works because the read index never falls
            // behind the write index.
            for (int i = 0; i < outLen; i++) {
                int v = raw[i + start];
                if (v < 0) v += 256;
                if (v == spaceFill) {
                    v = 32;
                }
                if (v < 10) {
                    v = 32;
                }
                // single-byte Cyrillic to Unicode
                if (v >= 192 && v <= 255) {
                    v = v + 848;
                }
                raw[i] = (byte) font.charToGlyph((char) v);
            }

            // With a two-byte header the converted text sits two places earlier, and the last two
            // bytes are cleared to 0.
            if (start == 2) {
                raw[raw.length - 1] = 0;
                raw[raw.length - 2] = 0;
            }
            return raw;
        }
        return null;
    }

    /**
     * Breaks glyph bytes into lines narrower than width. The marker byte fontMarker switches
     * between font and altFont partway through. The stream must be set, because rows are grown
     * and trimmed through it.
     */
    final byte[][] wrapRich(byte[] raw, BitmapFont font, BitmapFont altFont, int width, boolean breakOnSpace, boolean keepLeadingSpaces, boolean allowHyphen) {
        // current, metrics and spacing change together at each marker, while the break glyph codes
        // below come from the font field, not from font or altFont.
        BitmapFont current = font;
        boolean altMode = false;
        // hyphenate builds a new array, so the '#' rewrite below then changes that copy; without
        // hyphenation it changes the caller's raw.
        if (allowHyphen) {
            raw = hyphenate(raw);
        }

        int lineStart = 0;
        boolean trimInitialSpaces = !keepLeadingSpaces;

        int[][] metrics = current.metrics;
        int spacing = current.spacing;

        byte breakChar = toByte('#');
        byte spaceChar = toByte(' ');
        byte dotChar = toByte('.');
        byte commaChar = toByte(',');
        byte hyphenChar = toByte('-');
        byte lfChar = toByte('\n');
        byte crChar = toByte('\r');

        int pos = lineStart;
        int length = raw.length;

        // Rows start with 100 slots; when fewer than 10 remain the array grows by 100 through
        // stream.resizeRows, and it is cut to count at the end.
        byte[][] result = new byte[100][];
        int count = 0;
        // segEnd is the end of the last accepted break point, segWidth the current row's width,
        // wordWidth the width since that break point, hardBreakAt the index of a pending newline,
        // and breakWidth a value past width that forces a row to end.
        int segEnd = 0;
        int segWidth = 0;
        int segLen = 0;
        int wordWidth = 0;
        int hardBreakAt = -1;
        int breakWidth = width + 100;

        for (int i = pos; i < length; i++) {
            if (count + 10 > result.length) {
                result = stream.resizeRows(result, result.length + 100, false);
            }

            byte ch = raw[i];
            // the marker character switches between the regular and the alternate font
            if (ch == fontMarker) {
                altMode = !altMode;
                current = altMode ? altFont : font;
                metrics = current.metrics;
                spacing = current.spacing;
            } else {
                // '#' is rewritten to a newline in raw, but ch keeps '#', so here it acts as a
                // break only when breakOnSpace is set.
                if (ch == breakChar) {
                    raw[i] = lfChar;
                }

                int adv = 0;
                // Bytes -82, -83 and the -84 marker take no width, nor do glyphs whose metrics[2]
                // width is not positive.
                if (ch != -82 && ch != -83 && metrics[2][ch + (ch < 0 ? 256 : 0)] > 0 && ch != -84) {
                    adv = spacing + metrics[2][ch + (ch < 0 ? 256 : 0)];
                }

                // A hard break ends the row at i by pushing segWidth past width, and clears ch so
                // the space and punctuation checks after the row is emitted ignore it.
                if (ch == lfChar || ch == crChar || (breakOnSpace && ch == breakChar)) {
                    segEnd = i;
                    segWidth = breakWidth;
                    hardBreakAt = i;
                    ch = 0;
                    wordWidth = 0;
                }

                // A row is emitted when the next glyph would reach width, or at the last byte,
                // where the row takes the rest of the data.
                if (segWidth + adv >= width || i >= length - 1) {
                    if (i >= length - 1) {
                        segEnd = i + 1;
                    }

                    // At the row's first byte nothing is emitted and the width starts over.
                    if (lineStart >= i) {
                        segWidth = 0;
                    } else {
                        // With no break point since lineStart the word is cut at i - 1; if even
                        // that leaves nothing, a one-byte row holding 0 is emitted and the scan
                        // moves past i.
                        if (lineStart >= segEnd) {
                            segEnd = i - 1;
                            wordWidth = 0;
                        }

                        if (lineStart >= segEnd) {
                            result[count] = new byte[1];
                            result[count][0] = 0;
                            segEnd = i + 1;
                        } else {
                            // A hard break adds one byte so the row keeps its newline: a row from
                            // 0 to a newline at 5 has 6 bytes. The copy is clamped to the data
                            // that remains.
                            int segLenAdjusted = segEnd - lineStart - (hardBreakAt >= 0 ? -1 : 0);
                            result[count] = new byte[segLenAdjusted];
                            segLen = Math.min(segLenAdjusted, length - lineStart);
                            System.arraycopy(raw, lineStart, result[count], 0, segLen);
                        }

                        count++;
                        // A second newline or carriage return right after the break is stepped
                        // over together with the first.
                        if (hardBreakAt >= 0 && segEnd + 1 < length && (raw[segEnd + 1] == lfChar || raw[segEnd + 1] == crChar)) {
                            segEnd += 2;
                        }

                        // The new row starts with the width of the word carried over plus the
                        // current glyph.
                        segWidth = wordWidth + adv;
                        // A 0 byte at the break point is skipped instead of starting the new row.
                        lineStart = segEnd + (segEnd < length && raw[segEnd] == 0 ? 1 : 0);

                        // After a soft break, further 0 bytes at the row start are dropped and
                        // their width subtracted; rows after a hard break, or with
                        // keepLeadingSpaces set, keep them.
                        if (trimInitialSpaces && hardBreakAt < 0) {
                            while (lineStart < length && raw[lineStart] == 0 && lineStart < segEnd - 1) {
                                segWidth -= spacing + metrics[2][0];
                                lineStart++;
                            }
                        }

                        // The glyph that ended the row can itself become the next break point:
                        // before a space, or after '.', ',' or '-'.
                        if (breakOnSpace) {
                            if (ch == spaceChar) {
                                wordWidth = 0;
                                segEnd = i;
                            }
                            if (ch == dotChar || ch == commaChar || ch == hyphenChar) {
                                wordWidth = 0;
                                segEnd = i + 1;
                            }
                        }

                        hardBreakAt = -1;
                    }
                } else {
                    // Widths accumulate only when breakOnSpace is set, so without it rows end only
                    // at newlines, carriage returns and the end of the data.
                    if (i < length - 1 && breakOnSpace) {
                        segWidth += adv;
                        wordWidth += adv;

                        if (ch == spaceChar) {
                            wordWidth = 0;
                            segEnd = i;
                        }

                        byte nextChar;
                        int nextAdv = 0;
                        // '.', ',', '-' and the soft-hyphen marker allow a break after themselves,
                        // but only if the next glyph (a hyphen, when hyphenating) still fits.
                        if (ch == dotChar || ch == commaChar || ch == hyphenChar || (allowHyphen && ch == -84)) {
                            nextChar = raw[i + 1];
                            if (nextChar != -82 && nextChar != -83) {
                                nextAdv = spacing + metrics[2][nextChar + (nextChar < 0 ? 256 : 0)];
                            }
                            // When hyphenating, the fit test uses the advance of '-' in place of
                            // the next glyph's.
                            if (allowHyphen) {
                                nextAdv = spacing + metrics[2][hyphenChar + (hyphenChar < 0 ? 256 : 0)];
                            }
                            // With width 60, segWidth 48 and a hyphen advance of 8, 48 + 8 < 60,
                            // so the row may end after this glyph; at segWidth 54 it may not, and
                            // if the row has no break point yet one is set before this glyph.
                            if (segWidth + nextAdv < width) {
                                wordWidth = 0;
                                segEnd = i + 1;
                            } else if (lineStart >= segEnd) {
                                wordWidth = 0;
                                segEnd = i;
                            }
                        }
                    }
                }
            }
        }

        byte[][] shrunk = stream.trimRows(result, count);

        // With hyphenation, a -84 ending a row becomes a visible '-' and every other -84 is
        // removed by copying the row into a shorter array: {a, -84, b, -84} becomes {a, b, '-'}.
        if (allowHyphen) {
            for (int r = 0; r < shrunk.length; r++) {
                if (shrunk[r] != null && shrunk[r].length > 0) {
                    if (shrunk[r][shrunk[r].length - 1] == -84) {
                        shrunk[r][shrunk[r].length - 1] = hyphenChar;
                    }

                    int cnt = 0;
                    int i;
                    for (i = 0; i < shrunk[r].length; i++) {
                        if (shrunk[r][i] == -84) {
                            cnt++;
                        }
                    }

                    byte[] packed = new byte[shrunk[r].length - cnt];
                    cnt = 0;

                    for (i = 0; i < shrunk[r].length; i++) {
                        if (shrunk[r][i] == -84) {
                            cnt++;
                        } else {
                            packed[i - cnt] = shrunk[r][i];
                        }
                    }

                    shrunk[r] = null;
                    shrunk[r] = packed;
                    packed = null;
                }
            }
            return shrunk;
        }
        return shrunk;
    }

    /**
     * Same row breaking as wrapRich with a single font, so a fontMarker byte is measured like any
     * other glyph instead of switching fonts.
     */
    final byte[][] wrapPlain(byte[] raw, BitmapFont font, int width, boolean breakOnSpace, boolean keepLeadingSpaces, boolean allowHyphen) {
        if (allowHyphen) {
            raw = hyphenate(raw);
        }

        int lineStart = 0;
        boolean trimInitialSpaces = !keepLeadingSpaces;

        int[][] metrics = font.metrics;
        int spacing = font.spacing;

        byte breakChar = toByte('#');
        byte spaceChar = toByte(' ');
        byte dotChar = toByte('.');
        byte commaChar = toByte(',');
        byte hyphenChar = toByte('-');
        byte lfChar = toByte('\n');
        byte crChar = toByte('\r');

        int pos = lineStart;
        int length = raw.length;

        byte[][] result = new byte[100][];
        int count = 0;
        int segEnd = 0;
        int segWidth = 0;
        int segLen = 0;
        int wordWidth = 0;
        int hardBreakAt = -1;
        int breakWidth = width + 100;

        for (int i = pos; i < length; i++) {
            if (count + 10 > result.length) {
                result = stream.resizeRows(result, result.length + 100, false);
            }

            byte ch = raw[i];
            // As in wrapRich, this rewrite changes the caller's array unless hyphenate made a copy
            // first.
            if (ch == breakChar) {
                raw[i] = lfChar;
            }

            int adv = 0;
            if (ch != -82 && ch != -83 && metrics[2][ch + (ch < 0 ? 256 : 0)] > 0 && ch != -84) {
                adv = spacing + metrics[2][ch + (ch < 0 ? 256 : 0)];
            }

            if (ch == lfChar || ch == crChar || (breakOnSpace && ch == breakChar)) {
                segEnd = i;
                segWidth = breakWidth;
                hardBreakAt = i;
                ch = 0;
                wordWidth = 0;
            }

            if (segWidth + adv >= width || i >= length - 1) {
                if (i >= length - 1) {
                    segEnd = i + 1;
                }

                if (lineStart >= i) {
                    segWidth = 0;
                } else {
                    if (lineStart >= segEnd) {
                        segEnd = i - 1;
                        wordWidth = 0;
                    }

                    if (lineStart >= segEnd) {
                        result[count] = new byte[1];
                        result[count][0] = 0;
                        segEnd = i + 1;
                    } else {
                        int segLenAdjusted = segEnd - lineStart - (hardBreakAt >= 0 ? -1 : 0);
                        result[count] = new byte[segLenAdjusted];
                        segLen = Math.min(segLenAdjusted, length - lineStart);
                        System.arraycopy(raw, lineStart, result[count], 0, segLen);
                    }

                    count++;
                    if (hardBreakAt >= 0 && segEnd + 1 < length && (raw[segEnd + 1] == lfChar || raw[segEnd + 1] == crChar)) {
                        segEnd += 2;
                    }

                    segWidth = wordWidth + adv;
                    lineStart = segEnd + (segEnd < length && raw[segEnd] == 0 ? 1 : 0);

                    if (trimInitialSpaces && hardBreakAt < 0) {
                        while (lineStart < length && raw[lineStart] == 0 && lineStart < segEnd - 1) {
                            segWidth -= spacing + metrics[2][0];
                            lineStart++;
                        }
                    }

                    if (breakOnSpace) {
                        if (ch == spaceChar) {
                            wordWidth = 0;
                            segEnd = i;
                        }
                        if (ch == dotChar || ch == commaChar || ch == hyphenChar) {
                            wordWidth = 0;
                            segEnd = i + 1;
                        }
                    }

                    hardBreakAt = -1;
                }
            } else {
                if (i < length - 1 && breakOnSpace) {
                    segWidth += adv;
                    wordWidth += adv;

                    if (ch == spaceChar) {
                        wordWidth = 0;
                        segEnd = i;
                    }

                    byte nextChar;
                    int nextAdv = 0;
                    if (ch == dotChar || ch == commaChar || ch == hyphenChar || (allowHyphen && ch == -84)) {
                        nextChar = raw[i + 1];
                        if (nextChar != -82 && nextChar != -83) {
                            nextAdv = spacing + metrics[2][nextChar + (nextChar < 0 ? 256 : 0)];
                        }
                        if (allowHyphen) {
                            nextAdv = spacing + metrics[2][hyphenChar + (hyphenChar < 0 ? 256 : 0)];
                        }
                        if (segWidth + nextAdv < width) {
                            wordWidth = 0;
                            segEnd = i + 1;
                        } else if (lineStart >= segEnd) {
                            wordWidth = 0;
                            segEnd = i;
                        }
                    }
                }
            }
        }

        byte[][] shrunk = stream.trimRows(result, count);

        // Rows that end at a -84 marker get a '-' there; markers inside a row are dropped.
        if (allowHyphen) {
            for (int r = 0; r < shrunk.length; r++) {
                if (shrunk[r] != null && shrunk[r].length > 0) {
                    if (shrunk[r][shrunk[r].length - 1] == -84) {
                        shrunk[r][shrunk[r].length - 1] = hyphenChar;
                    }

                    int hyphenCount = 0;
                    int i;
                    for (i = 0; i < shrunk[r].length; i++) {
                        if (shrunk[r][i] == -84) {
                            hyphenCount++;
                        }
                    }

                    byte[] packed = new byte[shrunk[r].length - hyphenCount];
                    hyphenCount = 0;

                    for (i = 0; i < shrunk[r].length; i++) {
                        if (shrunk[r][i] == -84) {
                            hyphenCount++;
                        } else {
                            packed[i - hyphenCount] = shrunk[r][i];
                        }
                    }

                    shrunk[r] = null;
                    shrunk[r] = packed;
                    packed = null;
                }
            }
            return shrunk;
        }
        return shrunk;
    }

    /**
     * Wraps with one font and never hyphenates.
     */
    final byte[][] wrapWithFlags(byte[] raw, BitmapFont font, int width, boolean breakOnSpace, boolean keepLeadingSpaces) {
        return wrapPlain(raw, font, width, breakOnSpace, keepLeadingSpaces, false);
    }

    /**
     * Also keeps leading 0 bytes on every row, since keepLeadingSpaces is passed as true.
     */
    final byte[][] wrapSimple(byte[] raw, BitmapFont font, int width, boolean breakOnSpace) {
        return wrapPlain(raw, font, width, breakOnSpace, true, false);
    }

    // inserts -84 at possible hyphenation points of Russian words
    final byte[] hyphenate(byte[] raw) {
        // raw is a remapBytes forward copy used only for the letter tests; output bytes are copied
        // from data, so the caller's array and its case are left as they were.
        byte[] data = raw;
        raw = remapBytes(raw, false);

        byte ch_s = toByte('\u0441');
        byte ch_t = toByte('\u0442');
        byte ch_v = toByte('\u0432');
        byte ch_d = toByte('\u0434');
        byte ch_p = toByte('\u043f');
        byte ch_r = toByte('\u0440');
        byte ch_e = toByte('\u0435');
        byte ch_i = toByte('\u0438');
        byte ch_o = toByte('\u043e');
        byte ch_a = toByte('\u0430');
        byte ch_yo = toByte('\u0451');
        byte ch_u = toByte('\u0443');
        byte ch_y = toByte('\u044b');
        byte ch_ie = toByte('\u044d');
        byte ch_yu = toByte('\u044e');
        byte ch_ya = toByte('\u044f');
        byte ch_soft = toByte('\u044c');
        byte ch_hard = toByte('\u044a');
        byte ch_short = toByte('\u0439');

        int fromIndex = 0;
        int pos = 0;
        boolean hasVowel = false;

        // Output starts at one and a half times the input plus one, so 10 bytes get 16 slots, and
        // inside the loop it grows by a quarter plus 5 whenever fewer than 5 free slots would
        // remain.
        byte[] result = new byte[(raw.length >> 1) * 3 + 1];

        for (int i = 0; i < raw.length; i++) {
            // Only bytes from index 2 to the second last are tested, so a marker never goes before
            // the first two bytes or before the last one.
            if (i > 1 && i < raw.length - 1) {
                // Bytes 64..95 and -125..-94 (131..162 unsigned) count as letters.
                boolean isLetterCur = raw[i] >= 64 && raw[i] <= 95 || raw[i] >= -125 && raw[i] <= -94;
                boolean isLetterNext = raw[i + 1] >= 64 && raw[i + 1] <= 95 || raw[i + 1] >= -125 && raw[i + 1] <= -94;

                // pos is the 1-based position of the current letter within its word; a non-letter
                // resets it along with the word's vowel flag.
                if (isLetterCur) {
                    pos++;
                } else {
                    pos = 0;
                    hasVowel = false;
                }

                // isVowelCur means the current byte is one of the ten vowels listed above.
                boolean isVowelCur = raw[i] == ch_e || raw[i] == ch_i || raw[i] == ch_o || raw[i] == ch_a || raw[i] == ch_yo
                        || raw[i] == ch_u || raw[i] == ch_y || raw[i] == ch_ie || raw[i] == ch_yu || raw[i] == ch_ya;
                if (!hasVowel && isVowelCur) {
                    hasVowel = true;
                }

                // A marker goes before the current letter only from the word's third letter on,
                // when a letter follows and the word has already shown a vowel.
                if (pos > 2 && isLetterCur && isLetterNext && hasVowel) {
                    boolean isLetterAt2 = isLetterNext && (i + 2 < raw.length) && (raw[i + 2] >= 64 && raw[i + 2] <= 95 || raw[i + 2] >= -125 && raw[i + 2] <= -94);
                    boolean isLetterAt3 = isLetterAt2 && (i + 3 < raw.length) && (raw[i + 3] >= 64 && raw[i + 3] <= 95 || raw[i + 3] >= -125 && raw[i + 3] <= -94);

                    boolean isVowelNext = raw[i + 1] == ch_e || raw[i + 1] == ch_i || raw[i + 1] == ch_o || raw[i + 1] == ch_a || raw[i + 1] == ch_yo
                            || raw[i + 1] == ch_u || raw[i + 1] == ch_y || raw[i + 1] == ch_ie || raw[i + 1] == ch_yu || raw[i + 1] == ch_ya;

                    boolean isVowelAt2 = (i + 2 < raw.length) && (raw[i + 2] == ch_e || raw[i + 2] == ch_i || raw[i + 2] == ch_o || raw[i + 2] == ch_a || raw[i + 2] == ch_yo
                            || raw[i + 2] == ch_u || raw[i + 2] == ch_y || raw[i + 2] == ch_ie || raw[i + 2] == ch_yu || raw[i + 2] == ch_ya);

                    boolean isVowelAt3 = (i + 3 < raw.length) && (raw[i + 3] == ch_e || raw[i + 3] == ch_i || raw[i + 3] == ch_o || raw[i + 3] == ch_a || raw[i + 3] == ch_yo
                            || raw[i + 3] == ch_u || raw[i + 3] == ch_y || raw[i + 3] == ch_ie || raw[i + 3] == ch_yu || raw[i + 3] == ch_ya);

                    boolean isVowelPrev = (i - 1 > 0) && (raw[i - 1] == ch_e || raw[i - 1] == ch_i || raw[i - 1] == ch_o || raw[i - 1] == ch_a || raw[i - 1] == ch_yo
                            || raw[i - 1] == ch_u || raw[i - 1] == ch_y || raw[i - 1] == ch_ie || raw[i - 1] == ch_yu || raw[i - 1] == ch_ya);

                    boolean isVowelPrev2 = (i - 2 > 0) && (raw[i - 2] == ch_e || raw[i - 2] == ch_i || raw[i - 2] == ch_o || raw[i - 2] == ch_a || raw[i - 2] == ch_yo
                            || raw[i - 2] == ch_u || raw[i - 2] == ch_y || raw[i - 2] == ch_ie || raw[i - 2] == ch_yu || raw[i - 2] == ch_ya);

                    boolean split = false;

                    // After ch_p, ch_r, ch_e, ch_d as the first four letters, split before the
                    // fifth when two more letters follow it.
                    if (i >= 3 && !split && pos == 5 && isLetterNext && isLetterAt2 && raw[i - 4] == ch_p && raw[i - 3] == ch_r && raw[i - 2] == ch_e && raw[i - 1] == ch_d) {
                        split = true;
                    }

                    // When the word starts with ch_p, ch_r and one of ch_e, ch_i, ch_o, split
                    // before the fourth letter.
                    if (i >= 3 && !split && pos == 4 && isLetterNext && isLetterAt2 && raw[i - 3] == ch_p && raw[i - 2] == ch_r && (raw[i - 1] == ch_e || raw[i - 1] == ch_i || raw[i - 1] == ch_o)) {
                        split = true;
                    }

                    // Split before a vowel that follows ch_soft or ch_hard, or that follows
                    // ch_short with a vowel before it.
                    if (!split && pos >= 2 && isLetterNext && isLetterAt2 && (raw[i - 1] == ch_soft || raw[i - 1] == ch_hard || (raw[i - 1] == ch_short && isVowelPrev2)) && isVowelCur) {
                        split = true;
                    }

                    // Otherwise split before any non-vowel, except ch_soft or ch_hard that follows
                    // a non-vowel.
                    if (!split && ((isVowelPrev && !isVowelCur) || (!isVowelPrev && !isVowelCur && raw[i] != ch_soft && raw[i] != ch_hard))) {
                        split = true;
                    }

                    // Cancel a split before a consonant when the next letter is ch_soft, or when
                    // the next is a consonant and either no letter follows it, the current letter
                    // is ch_s, the next is ch_t or the one after it is ch_v.
                    if (split && isLetterNext && !isVowelCur) {
                        if (raw[i + 1] == ch_soft || (!isVowelNext && (!isLetterAt2 || raw[i] == ch_s || raw[i + 1] == ch_t || raw[i + 2] == ch_v))) {
                            split = false;
                        }
                    }

                    // Never split just before a doubled letter pair or just after one.
                    if (split && ((isLetterNext && raw[i] == raw[i + 1]) || (pos >= 3 && raw[i - 1] == raw[i - 2]))) {
                        split = false;
                    }

                    // Cancel a split before a consonant when none of the next three bytes is a
                    // vowel letter, so no vowel-less tail is split off.
                    if (split && (!hasVowel || (!isVowelCur && ((!isLetterNext || !isVowelNext) && (!isLetterAt2 || !isVowelAt2) && (!isLetterAt3 || !isVowelAt3))))) {
                        split = false;
                    }

                    if (split) {
                        // The marker takes slot i + fromIndex and fromIndex grows, so the current
                        // byte lands right after it.
                        result[i + fromIndex] = -84;
                        fromIndex++;
                    }
                }
            }

            if (result.length < raw.length + fromIndex + 5) {
                result = stream.resizeBytes(result, result.length + (result.length >> 2) + 5);
            }

            result[i + fromIndex] = data[i];
        }

        // The result is cut to the input length plus the number of markers inserted.
        return stream.trimBytes(result, raw.length + fromIndex);
    }

    /**
     * Width of the whole array with the font field; null or empty input gives 0.
     */
    final int measureWidth(byte[] text) {
        if (text == null || text.length <= 0) {
            return 0;
        } else {
            return measureRange(text, 0, text.length);
        }
    }

    /**
     * Sums spacing plus metrics[2] width for each byte in [start, end) after clamping end to the
     * length and start to 0; zero-width glyphs and bytes -82 and -83 add nothing. With spacing 1
     * and three glyphs 5 wide, the result is 18.
     */
    final int measureRange(byte[] text, int start, int end) {
        if (text == null || start >= end) {
            return 0;
        }
        int[][] metrics = font.metrics;
        int spacing = font.spacing;
        int size = 0;
        end = Math.min(text.length, end);
        start = Math.max(0, start);

        int width = 0 + size;
        for (int i = start; i < end; i++) {
            int c = text[i];
            if (c < 0) c += 256;
            if (metrics[2][c] > 0) {
                width += text[i] != -82 && text[i] != -83 ? spacing + metrics[2][c] : 0;
            }
        }
        return width;
    }

    /**
     * Reads UTF-16 little-endian code units after an optional FF FE mark, stopping at a 00 00
     * unit, and returns the low byte of each unit: the pair 0x10, 0x04 forms U+0410 and yields
     * 0x10. No glyph mapping is applied, unlike the single-byte path of packText.
     */
    public final byte[] unpackUtf16(byte[] data) {
        int start = 0;
        if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
            start = 2;
        }

        int len = 0;
        for (int i = start; i < data.length; i += 2) {
            // A 0 byte with nothing after it also ends the text.
            if (data[i] == 0 && (i + 1 >= data.length || data[i + 1] == 0)) {
                break;
            }
            len++;
        }

        char[] chars = new char[len];
        int pos = start;

        for (int i = 0; i < len; i++) {
            int lo = data[pos];
            if (lo < 0) lo += 256;
            pos++;
            int hi = data[pos];
            if (hi < 0) hi += 256;
            pos++;
            chars[i] = (char) (hi * 256 + lo);
        }

        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            result[i] = (byte) chars[i];
        }
        return result;
    }

    /**
     * A character's position here is its code for decode, encodeString and the stream methods:
     * printable ASCII from space to '_' at 0..63, capital Cyrillic at 64..95, Latin lowercase at
     * 100..125 and Cyrillic lowercase at 131..162, with runs of spaces in the gaps and carriage
     * return and newline last.
     */
    static final String charTable = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n";
    Config reader;
    /**
     * Supplies glyph codes for toByte and encodeBytes and the metrics for measureRange and
     * advanceOf; the draw and wrap methods take their fonts as parameters.
     */
    final BitmapFont font;
    /**
     * Glyph byte that switches between the two fonts in drawRichText and wrapRich.
     */
    final int fontMarker;
    final short sentinel;
    /**
     * Used by the string readers and writers, the wrap methods and hyphenate; nothing here assigns
     * it, so it must be set before those are called.
     */
    DataStream stream;
}
