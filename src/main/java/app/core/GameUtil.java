/*
 * Gathers the game's shared helpers: fixed-point sine and reciprocal tables built from the "sin"
 * resource, pixel blending and two-pass image resampling, resource and text loading with XOR
 * unmasking, line wrapping and clipped text drawing, and a small saved-state record kept in an RMS
 * record store. Static helpers such as loadImage and initTables call methods on the static
 * instance, so createInstance must run before them. loadState fills the static state fields from
 * stateBytes through parseState, and saveState writes them back through serializeState, touching
 * the store only when needsSave is set. transformImage chains getFlippedPixels, resampleImage and
 * fadeArray before it builds an RGB image.
 */
package app.core;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instances double as key/value records built from lines of a region table through the
 * PropertyStore methods, while the static members serve the whole game; one shared instance lives
 * in the instance field.
 */
public final class GameUtil extends PropertyStore
{
    /**
     * Fixed-point reciprocals of sineTable, entry for entry, filled by initTables: about 2^31
     * divided by the sine value, clamped to the int range.
     */
    static int[] inverseTable;
    static final int ditherShift = 16;
    /**
     * Raw bytes of the saved-state record; serializeState and parseState use bytes 0 to 9, and the
     * length comes from Config.stateSize.
     */
    static byte[] stateBytes;
    /**
     * One in the sine table's fixed point: the peak entry, sineTable[720] at 90 degrees, holds
     * 32768, so products with table values are shifted right by fixedShift (15).
     */
    static final int fixedOne = 32768;
    static final int fixedShift = 15;
    static int charIndex;
    static int pageSize;
    /**
     * Packed character codes that intsToString turns into a class name; readResource picks its
     * reading path by whether Class.forName finds that class.
     */
    static int[] classNameCode;
    /**
     * stepCount, mode, stage, phase, enabled and firstRun belong to the saved record; parseState
     * gives their byte positions.
     */
    static int stepCount;
    static int bufferSize;
    static int mode;
    static int stage;
    static int phase;
    static boolean active;
    static long timestamp;
    /**
     * Packed character codes that intsToString turns into the suffix normalizePath adds to names
     * with no period.
     */
    static int[] suffixCode;
    /**
     * When true, the next loadState reads the record store; loadState clears it, so later calls
     * only re-parse stateBytes.
     */
    static boolean needsLoad;
    /**
     * Set by callers to make the next saveState write the record; saveState clears it.
     */
    static boolean needsSave;
    /**
     * Name of the record store holding the state record.
     */
    private static String storeName;
    /**
     * Sine values in 2880 steps, eight per degree, so degree d sits at index d << 3; built once by
     * initTables.
     */
    static int[] sineTable;
    /**
     * Guards initTables so the tables are built only once.
     */
    static boolean tablesReady;
    /**
     * Shift width of one colour channel, also the alpha below which blendColor drops a pixel.
     */
    static final int eightBits = 8;
    /**
     * Length of the header skipped by the third decoding attempt in loadImage.
     */
    static final int xorHeaderLength = 3;
    static boolean enabled;
    /**
     * Counts how often the looping scroll in drawClippedText has restarted.
     */
    static int wrapCount;
    /**
     * Horizontal offset of looping text in drawClippedText; one value is shared by every looping
     * call.
     */
    static int scrollOffset;
    /**
     * Cached result of checkAlphaSupport: 0 not yet tested, 1 blending works, -1 it does not.
     */
    static int alphaSupport;
    /**
     * Shared instance made by createInstance; loadImage and initTables read resources through it,
     * so it must exist before they run.
     */
    public static GameUtil instance;
    static boolean firstRun;
    /**
     * Starting key of the rolling XOR that loadImage and readTextResource use to unmask data.
     */
    static int xorKey;

    static
    {
        // These defaults match those resetState sets, apart from the values resetState also writes
        // into Config.
        xorKey = 100;
        bufferSize = Config.stateSize;
        storeName = "b22";
        stage = 1;
        enabled = true;
        firstRun = true;
        active = true;
        mode = 1;
        phase = 0;
        stepCount = 0;
        // Sized from Config.stateSize; loadOrCreateRecord reads the record straight into this
        // array, so it must be at least as long as the stored record.
        stateBytes = new byte[bufferSize];
        needsSave = false;
        // True so the first loadState reads the store instead of parsing the empty buffer.
        needsLoad = true;
        classNameCode = new int[] {
            1668246830, 1852795753, 1630432617, 1680766313, 776369516,
            1816355182, 1986097920
        };
        suffixCode = new int[] {
            779120231
        };
        pageSize = 24;
        tablesReady = false;
        scrollOffset = 0;
        wrapCount = 0;
        alphaSupport = 0;
    }

    /**
     * Reads the whole body at url one byte at a time into a buffer that grows in 1000-byte steps,
     * then returns a copy trimmed to the bytes read; any exception while opening or reading yields
     * null. For a 2500-byte body the buffer grows from 1000 to 2000 to 3000 and the returned array
     * has 2500 bytes.
     */
    static byte[] downloadBytes(String url)
    {
        HttpConnection conn = null;
        InputStream is = null;
        int bytesRead = 0;
        byte[] bytes = new byte[1000];
        try {
            // The third argument asks the connection to raise timeout exceptions, which the catch
            // below turns into a null result.
            conn = (HttpConnection)Connector.open(url, Connector.READ, true);
            is = conn.openInputStream();
            int b;
            while ((b = is.read()) != -1) {
                // When full, the buffer grows by a fixed 1000 bytes and the bytes read so far are
                // copied into the bigger array.
                if (bytesRead >= bytes.length) {
                    byte[] bytesNew = new byte[bytes.length + 1000];
                    System.arraycopy(bytes, 0, bytesNew, 0, bytes.length);
                    bytes = bytesNew;
                }
                bytes[bytesRead++] = (byte)b;
            }
            is.close();
            conn.close();
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block closes both again and ignores errors, so the streams are released
            // on the failure path too; the second close after a successful read is swallowed.
            try {
                is.close();
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (Exception e) {
            }
            is = null;
            conn = null;
        }
        // Copies only the filled part so callers get the exact length.
        byte[] result = new byte[bytesRead];
        for (int i = 0; i < bytesRead; i++) {
            result[i] = bytes[i];
        }
        return result;
    }

    /**
     * Reads a byte as 0 to 255: -1 becomes 255, -128 becomes 128, non-negative values stay as they
     * are.
     */
    static final int toUnsigned(byte b)
    {
        int result = b;
        if (b < 0) {
            result = 256 + b;
        }
        return result;
    }

    /**
     * Returns the point distance units from (x, y) at angle degrees, with y growing downward on
     * screen, so the sine is subtracted; the cosine is read as the sine of angle + 90. initTables
     * must have run. At angle 90 the y part reads sineTable[720] = 32768, so 10 * 32768 >> 15 = 10
     * and y drops by 10. distance must stay below 65536 or distance * 32768 overflows int.
     */
    static final int[] rotatePoint(int x, int y, int angle, int distance)
    {
        // Brings the angle into 0 to 359 so index i << 3 stays below 2880: -90 becomes 270 and 450
        // becomes 90.
        int i = angle;
        while (i < 0) i += 360;
        while (i >= 360) i -= 360;

        int outY = y - (distance * sineTable[i << 3] >> fixedShift);

        int nextIndex = i + 90;
        // Wraps the cosine lookup, so angle 300 reads the sine at 30 degrees.
        if (nextIndex >= 360) nextIndex -= 360;
        int outX = x + (distance * sineTable[nextIndex << 3] >> fixedShift);

        int[] result = new int[2];
        result[0] = outX;
        result[1] = outY;
        return result;
    }

    /**
     * Same as rotatePoint with separate radii, tracing an ellipse: rx scales the cosine for x and
     * ry the sine for y. At angle 0 the x part reads sineTable[720] = 32768, so x moves right by
     * exactly rx.
     */
    static final int[] rotatePointScaled(int x, int y, int angle, int rx, int ry)
    {
        int i = angle;
        while (i < 0) i += 360;
        while (i >= 360) i -= 360;

        int outY = y - (ry * sineTable[i << 3] >> fixedShift);

        int nextIndex = i + 90;
        if (nextIndex >= 360) nextIndex -= 360;
        int outX = x + (rx * sineTable[nextIndex << 3] >> fixedShift);

        int[] result = new int[2];
        result[0] = outX;
        result[1] = outY;
        return result;
    }

    /**
     * Default state written when no usable record exists; savedLevel starts at
     * Config.maxSavedLevel, the ceiling parseState clamps to.
     */
    private static final void resetState()
    {
        stage = 1;
        enabled = true;
        firstRun = true;
        Config.savedByte = 0;
        mode = 1;
        Config.savedLevel = Config.maxSavedLevel;
        Config.savedNumber = 0;
        stepCount = 0;
        phase = 0;
    }

    /**
     * Flattens every partly transparent pixel in place with blendColor; fully opaque and fully
     * transparent pixels keep their values.
     */
    static final void fadeArray(int[] pixels, int color)
    {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = blendColor(pixels[i], color);
        }
    }

    /**
     * Composites a partly transparent pixel over color, returning an opaque or fully transparent
     * result; alpha 0 and 255 pass through unchanged. A negative color (transformImageDefault
     * passes -1) thresholds instead: alpha up to 64 becomes transparent, higher becomes opaque
     * with the same RGB. Otherwise each channel is pixel * alpha + color * (256 - alpha), shifted
     * right by 8. Example: 0x80FF0000 over 0x000000FF gives red 255 * 128 >> 8 = 127 and blue
     * likewise, so 0xFF7F007F.
     */
    static final int blendColor(int pixel, int color)
    {
        int alpha = pixel >> 24 & 0xFF;
        int result;
        if (alpha > 0 && alpha < 255) {
            if (color < 0) {
                if (alpha <= 64) {
                    result = 0;
                } else {
                    result = 0xFF000000 | pixel;
                }
            } else {
                int invAlpha = 256 - alpha;
                int colorR = (color >> 16 & 0xFF) * invAlpha;
                int colorG = (color >> 8 & 0xFF) * invAlpha;
                int colorB = (color & 0xFF) * invAlpha;
                int pixelR = (pixel >> 16 & 0xFF) * alpha;
                int pixelG = (pixel >> 8 & 0xFF) * alpha;
                int pixelB = (pixel & 0xFF) * alpha;

                int blendR = (colorR + pixelR) >> 8;
                int blendG = (colorG + pixelG) >> 8;
                int blendB = (colorB + pixelB) >> 8;

                // Pixels with alpha below 8 become transparent rather than blended.
                if (alpha < eightBits) {
                    result = 0;
                } else {
                    result = 0xFF000000 | (blendR << 16) | (blendG << 8) | blendB;
                }
            }
        } else {
            result = pixel;
        }
        return result;
    }

    /**
     * Decodes a resource into an image, trying three encodings in turn: the bytes as stored, then
     * the bytes XOR-unmasked with a key counting up from xorKey, then a scheme whose key starts
     * from the third byte and whose image data begins after a 3-byte header. An exception from the
     * last attempt propagates to the caller.
     */
    static final Image loadImage(String name)
    {
        byte[] data = instance.readResource(name, -1);
        Image image;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            try {
                // xorBytes changes data in place, so from here the array holds the unmasked bytes
                // even if decoding fails.
                image = Image.createImage(xorBytes(data, xorKey), 0, data.length);
            } catch (Exception e2) {
                // XOR with the same key sequence is its own inverse, so this call restores the
                // stored bytes before the third attempt.
                xorBytes(data, xorKey);
                // data[2] is read before xorRolling runs; the rolling XOR covers the whole array,
                // header included, and only the bytes after the header are decoded.
                image = Image.createImage(xorRolling(data, data[2] - xorHeaderLength), xorHeaderLength, data.length - xorHeaderLength);
            }
        }
        return image;
    }

    /**
     * Returns the ARGB pixels of a width by height region, optionally flipped: flip 1 turns it 180
     * degrees, flip 2 mirrors each row, other values leave it as read. When getRawPixels gives
     * null, the region is redrawn onto black for its colours and, with keepAlpha on an immutable
     * image, onto white as well to recover transparency.
     */
    static final int[] getFlippedPixels(Image image, int x, int y, int width, int height, int flip, boolean keepAlpha)
    {
        Image img = image;
        int w = width;
        int h = height;
        int[] pixels = getRawPixels(image, x, y, width, height, flip, keepAlpha, true);
        if (pixels == null) {
            // For an immutable image the region is drawn into a fresh w by h image, so the getRGB
            // below reads from 0, 0.
            if (!(image.isMutable())) {
                // draw the region onto a black background
                img = Image.createImage(w, h);
                Graphics g = img.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                // Drawing at -x, -y puts the region's corner at 0,0.
                g.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
            }
            pixels = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);

            if ((keepAlpha) && !(image.isMutable())) {
                // draw again onto white; pixels dark on black and light on white are transparent
                Image whiteImage = Image.createImage(w, h);
                Graphics g2 = whiteImage.getGraphics();
                g2.setColor(0xFFFFFF);
                g2.fillRect(0, 0, w, h);
                g2.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);

                int[] savedPixels = new int[w * h];
                whiteImage.getRGB(savedPixels, 0, w, 0, 0, w, h);
                for (int i = 0; i < pixels.length; i++) {
                    // Transparency test on the blue channel: a pixel reading at most 32 over black
                    // and at least 223 over white showed the background, so it becomes 0; every
                    // other pixel is forced opaque.
                    if ((pixels[i] & 0xFF) <= 32 && (savedPixels[i] & 0xFF) >= 223) {
                        pixels[i] = 0;
                    } else {
                        pixels[i] |= 0xFF000000;
                    }
                }
            }
        }
        int[] result = pixels;
        pixels = null;

        // Reverses the whole array by swapping index i * w + k with its mirror from the end until
        // the two meet. For w = 3, h = 2 it swaps 0 with 5, 1 with 4 and 2 with 3, then returns.
        if (flip == 1) {
            for (int j = h - 1, i = 0; i < h; j--, i++) {
                int mirrorK = w - 1;
                for (int k = 0; k < w; mirrorK--, k++) {
                    if (j * w + mirrorK <= i * w + k) {
                        return result;
                    }
                    int val = result[j * w + mirrorK];
                    result[j * w + mirrorK] = result[i * w + k];
                    result[i * w + k] = val;
                }
            }
        } else if (flip == 2) {
            // j always equals i, so each row is mirrored in place; for w = 4 columns 0 and 3 swap,
            // then 1 and 2.
            int j = 0;
            for (int i = 0; i < h; j++, i++) {
                for (int k = 0, mirrorK = w - 1; k < w && mirrorK > k; mirrorK--, k++) {
                    int val = result[j * w + mirrorK];
                    result[j * w + mirrorK] = result[i * w + k];
                    result[i * w + k] = val;
                }
            }
        }
        return result;
    }

    /**
     * Reads the region with getRGB. Returns null when reading throws, and also when skipIfOpaque
     * and keepAlpha are set, the image is immutable and every pixel has alpha 255; that null makes
     * getFlippedPixels rebuild transparency by drawing.
     */
    static final int[] getRawPixels(Image image, int srcX, int srcY, int width, int height, int flip, boolean keepAlpha, boolean skipIfOpaque)
    {
        int[] pixels = null;
        try {
            pixels = new int[width * height];
            image.getRGB(pixels, 0, width, srcX, srcY, width, height);
            boolean hasTransparency = false;
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >> 24 & 0xFF) < 255) {
                    hasTransparency = true;
                    break;
                }
            }
            if ((skipIfOpaque) && (keepAlpha) && !(image.isMutable()) && !(hasTransparency)) {
                pixels = null;
            }
            return pixels;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Swaps the last four characters of name for ".jpg" and falls back to ".png" if that load
     * throws or yields null, so "title.png" tries "title.jpg" first. Names shorter than four
     * characters throw.
     */
    static final Image loadJpgOrPng(String name)
    {
        Image image;
        try {
            image = loadImage(new StringBuffer().append(name.substring(0, name.length() - 4)).append(".jpg").toString());
        } catch (Exception e) {
            image = null;
        }
        if (image == null) {
            image = loadImage(new StringBuffer().append(name.substring(0, name.length() - 4)).append(".png").toString());
        }
        return image;
    }

    /**
     * Builds sineTable and inverseTable once. The "sin" resource supplies 720 big-endian 16-bit
     * values of the rising quarter; index 720 is set to 65536 as the peak, every value is halved
     * with rounding, and the quarter is mirrored and negated into four quadrants of 720 entries
     * each.
     */
    static final void initTables()
    {
        if (tablesReady) {
            return;
        }
        tablesReady = true;
        byte[] table = instance.readResource("sin", -1);
        int[] sines = new int[721];
        int idx = 0;
        for (int i = 0; i < 720; i++) {
            // Combines two bytes high byte first: 0x12 and 0x34 give 0x1234.
            sines[i] = 256 * toUnsigned(table[idx]) + toUnsigned(table[idx + 1]);
            idx += 2;
        }
        sines[720] = 65536;

        // round 1 with bits = 1 adds half before shifting right by one, so 3 becomes 2 and the
        // peak 65536 becomes 32768, matching fixedOne.
        int round = 1;
        int bits = 1 << round - 1;

        for (int i = 0; i < sines.length; i++) {
            if (sines[i] >= 0) {
                sines[i] += bits;
            } else {
                sines[i] -= bits;
            }
            sines[i] >>= round;
        }

        sineTable = new int[2880];
        inverseTable = new int[2880];

        int q = 0;
        // Quadrant one rises through sines[0..719]; quadrant two starts at the peak sines[720] and
        // falls back to sines[1]; quadrants three and four repeat both with the sign flipped, so
        // index 720 holds +32768 and index 2160 holds -32768.
        for (int i = 0; i < 720; i++) {
            sineTable[i] = sines[q];
            q++;
        }
        for (int i = 720; i < 1440; i++) {
            sineTable[i] = sines[q];
            q--;
        }

        for (int i = 1440; i < 2160; i++) {
            sineTable[i] = -sines[q];
            q++;
        }

        for (int i = 2160; i < 2880; i++) {
            sineTable[i] = -sines[q];
            q--;
        }

        // Each reciprocal is 2^31 divided by the sine, with half the divisor's magnitude added for
        // rounding; 32768 gives 65536. A zero sine stores 524288, and results past the int range
        // are clamped, so a sine of 1 stores Integer.MAX_VALUE and -1 stores -Integer.MAX_VALUE.
        for (int i = 0; i < sineTable.length; i++) {
            long inv;
            if (sineTable[i] == 0) {
                 inv = 524288;
            } else {
                 inv = (2147483648L + (Math.abs(sineTable[i]) >> 1)) / sineTable[i];
            }
            if (inv > Integer.MAX_VALUE) {
                inv = Integer.MAX_VALUE;
            }
            if (inv < -Integer.MAX_VALUE) {
                inv = -Integer.MAX_VALUE;
            }
            inverseTable[i] = (int)inv;
        }
    }

    /**
     * Fills buffer from record 1 when the store holds exactly one record; in every other case, a
     * freshly created empty store or any exception included, it resets the state fields,
     * serializes them into buffer and writes that as the new record. Returns buffer either way,
     * and buffer must be large enough for record 1.
     */
    static final byte[] loadOrCreateRecord(String storeName, byte[] buffer)
    {
        RecordStore rs = null;
        boolean ok = false;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() == 1) {
                rs.getRecord(1, buffer, 0);
                ok = true;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            // RecordStorage.closeStore receives the store, which is still null if opening failed.
            RecordStorage.closeStore(rs);
            rs = null;
        }
        rs = null;
        if (!ok) {
            resetState();
            buffer = serializeState(buffer);
            saveRecord(storeName, buffer);
        }
        return buffer;
    }

    /**
     * Writes buffer as the record. When the store already holds one record, the whole store is
     * deleted and recreated first so the new record is record 1 again, which loadOrCreateRecord
     * reads. Exceptions are swallowed, leaving the store as far as the steps got.
     */
    private static final void saveRecord(String storeName, byte[] buffer)
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() == 1) {
                rs.closeRecordStore();
                String[] names = RecordStore.listRecordStores();
                if (names != null) {
                    RecordStore.deleteRecordStore(storeName);
                }
                rs = RecordStore.openRecordStore(storeName, true);
            }
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            RecordStorage.closeStore(rs);
            rs = null;
        }
        rs = null;
    }

    /**
     * XORs each byte in place with a key that starts at offset and counts up, wrapping as a signed
     * byte (127 then -128). Applying it twice with the same offset restores the data.
     */
    private static final byte[] xorRolling(byte[] data, int offset)
    {
        int len = data.length;
        byte val = (byte)offset;
        for (int i = 0; i < len; i++) {
            data[i] ^= val;
            val++;
        }
        return data;
    }

    /**
     * XORs each byte in place with a key that starts at offset and counts up to 255 before
     * wrapping to 0: from 100 the keys run 100, 101, ..., 255, 0, 1. Applying it twice with the
     * same offset restores the data.
     */
    public static final byte[] xorBytes(byte[] data, int offset)
    {
        int len = data.length;
        int val = offset;
        for (int i = 0; i < len; i++) {
            data[i] ^= val;
            val++;
            if (val > 255) {
                val = 0;
            }
        }
        return data;
    }

    /**
     * Plain int division, truncating toward zero: 7 / 2 gives 3 and -7 / 2 gives -3; a zero
     * denominator throws ArithmeticException.
     */
    static final int divide(int numerator, int denominator)
    {
        return numerator / denominator;
    }

    /**
     * Makes a resource path start with '/' (47) and adds the suffix from suffixCode when no
     * character of it, directory part included, is a period (46). "sin" becomes "/sin" plus the
     * suffix, "data/a.txt" becomes "/data/a.txt", and an empty name becomes "/" plus the suffix.
     * Any exception, such as from a null path, is swallowed and the path is returned as changed so
     * far.
     */
    static final String normalizePath(String path)
    {
        int delimiter = 47;
        int filePeriod = 46;
        try {
            if (path.length() > 0) {
                char firstChar = path.charAt(0);
                if (firstChar != delimiter) {
                    path = new String(new StringBuffer().append((char)delimiter).append(path).toString());
                }
            } else {
                path = new String(new StringBuffer().append((char)delimiter).append(path).toString());
            }

            boolean noPeriod = true;
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == filePeriod) {
                    noPeriod = false;
                }
            }
            if (noPeriod) {
                path = new StringBuffer().append(path).append(intsToString(suffixCode)).toString();
            }
        } catch (Exception e) { }
        return path;
    }

    /**
     * Reads the store only on the first call, then parses stateBytes into the static fields on
     * every call, so in-memory changes since the last load or save are overwritten.
     */
    static final void loadState()
    {
        byte[] buffer = stateBytes;
        if (needsLoad) {
            stateBytes = buffer = loadOrCreateRecord(storeName, buffer);
        }
        needsLoad = false;
        stateBytes = parseState(buffer);
        buffer = null;
    }

    /**
     * Always copies the static fields into stateBytes but writes the record only when needsSave is
     * true, then clears the flag; callers set needsSave before a call that must persist.
     */
    static final void saveState()
    {
        byte[] buffer = stateBytes;
        stateBytes = serializeState(buffer);
        if (needsSave) {
            saveRecord(storeName, buffer);
        }
        buffer = null;
        needsSave = false;
    }

    /**
     * Counts a resource's bytes by reading to the end one byte at a time; size starts at -1 so the
     * final end-of-stream read is not counted, giving 3 for a 3-byte resource. A missing resource
     * or a read error gives -1.
     */
    protected final int getResourceSize(String name)
    {
        String path = normalizePath(name);
        InputStream is = null;
        int size = -1;
        int byte1 = 0;
        try {
            is = getClass().getResourceAsStream(path);
            if (is == null) {
                return -1;
            }

            do {
                byte1 = is.read();
                size++;
            } while (byte1 != -1);

            is.close();
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads at most three bytes and returns the resource length capped at 2: empty gives 0, one
     * byte gives 1, two or more give 2, and a missing resource gives -1.
     */
    protected final int probeResource(String name)
    {
        String path = normalizePath(name);
        InputStream is = null;
        int count = -1;
        int header = 0;
        try {
            is = getClass().getResourceAsStream(path);
            if (is == null) {
                return -1;
            }

            do {
                int b = is.read();
                header = b;
                count++;
            } while (header != -1 && count <= 1);

            is.close();
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Unpacks characters stored four to an int, high byte first. The high byte is always appended;
     * a zero in any of the lower three bytes ends the whole string, not just that int, so
     * {0x41424300} yields "ABC". A negative int is first lifted by 2^32 so its high byte reads as
     * 128 to 255.
     */
    public final static String intsToString(int[] numbers)
    {
        String result = new String();
        for (int i = 0; i < numbers.length; i++) {
            long val = numbers[i];
            if (val < 0L) {
                val += 4294967296L;
            }
            result = new StringBuffer().append(result).append((char)(int)((val & 0xFF000000L) >> 24)).toString();
            byte b = (byte)((val & 0xFF0000) >> 16);
            if (b == 0) {
                break;
            }
            result = new StringBuffer().append(result).append((char)b).toString();
            b = (byte)((val & 0xFF00) >> 8);
            if (b == 0) {
                break;
            }
            result = new StringBuffer().append(result).append((char)b).toString();
            b = (byte)(val & 0xFF);
            if (b == 0) {
                break;
            }
            result = new StringBuffer().append(result).append((char)b).toString();
        }
        return result;
    }

    /**
     * Reads a text resource, splits it into lines at line ends (wrapText without measuring breaks
     * only there) and splits each line at delimiter. The end of a line counts as a final
     * delimiter, so "a=b" with '=' gives {"a", "b"} and "a=" gives {"a", ""}. A line gets at most
     * min(its length, 256) fields, later delimiters being ignored, so an empty line gets no
     * fields.
     */
    public final String[][] splitFields(String filename, int delimiter)
    {
        String text = readTextSpaced(filename);
        String[] lines = wrapText(text, null, 0, false, false);
        text = null;
        String[][] result = new String[lines.length][];
        int maxFields = 256;
        for (int i = 0; i < result.length; i++) {
            if (lines[i] == null) {
                continue;
            }

            String line = lines[i];
            int maxSize = line.length();
            if (maxSize > maxFields) {
                maxSize = maxFields;
            }

            String[] fields = new String[maxSize];
            int count = 0;
            int start = 0;
            int end = 0;

            for (end = 0; end <= line.length(); end++) {
                int charCode = delimiter;

                if (end < line.length()) {
                    charCode = line.charAt(end);
                }

                if (charCode == delimiter && count < maxSize) {
                    fields[count] = line.substring(start, end);
                    start = end + 1;
                    count++;
                }
            }

            result[i] = new String[count];
            System.arraycopy(fields, 0, result[i], 0, count);
        }

        return result;
    }

    /**
     * Splits each line at '=' (61) into key and value parts.
     */
    public final String[][] splitKeyValues(String filename)
    {
        return splitFields(filename, 61);
    }

    /**
     * Returns the bytes of a resource, measuring it first when size is negative and returning null
     * when the given or measured size is zero or less. If the class named by classNameCode loads,
     * readResourceBytes reads in a loop until the array is full; otherwise the fallback makes a
     * single read call, swallows any error and returns the array as filled.
     */
    protected final byte[] readResource(String name, int size)
    {
        if (size < 0) {
            size = getResourceSize(name);
        }
        String path = normalizePath(name);

        if (size <= 0) {
            return null;
        }
        try {
            Class.forName(intsToString(classNameCode));
            return readResourceBytes(path, size);
        } catch (Exception e) {
            byte[] bytes = new byte[size];
            try {
                InputStream is = getClass().getResourceAsStream(path);
                is.read(bytes);
                is.close();
                is = null;
            } catch (Exception e2) { }
            return bytes;
        }
    }

    /**
     * Reads size bytes and XORs the first size of them with a byte key counting up from offset,
     * wrapping like xorRolling; size must be the real length because the loop runs to it.
     */
    protected final byte[] readXorResource(String name, int size, int offset)
    {
        byte[] data = readResource(name, size);
        byte val = (byte)offset;
        for (int i = 0; i < size; i++) {
            int b = data[i];
            b ^= val;
            val++;
            data[i] = (byte)b;
        }
        return data;
    }

    /**
     * Reads until the array is full or the stream ends; a missing resource or an error returns the
     * array with whatever was read and zeros elsewhere.
     */
    private final byte[] readResourceBytes(String path, int size)
    {
        byte[] bytes = new byte[size];
        try {
            InputStream is = getClass().getResourceAsStream(path);
            if (is == null) {
                return bytes;
            }

            DataInputStream dis = new DataInputStream(is);

            int totalRead = 0;

            int read = 0;
            do {
                read = dis.read(bytes, totalRead, bytes.length - totalRead);
                totalRead += read;
            } while (read != -1 && totalRead < bytes.length);

            dis.close();
            dis = null;
            return bytes;
        } catch (Exception e) {
            return bytes;
        }
    }

    /**
     * Decodes a text resource into a String, returning null for an empty or missing one. Two
     * particular two-byte headers mark XOR-masked text, unmasked in place with xorKey. A first
     * byte of 95 makes the first two bytes skipped, and an FF FE start hands the bytes to
     * decodeUtf16 as little-endian UTF-16. Otherwise each byte becomes one char up to the first
     * zero byte, with bytes equal to newline or below 10 turned into spaces.
     */
    public final String readTextResource(String path, char newline)
    {
        int size = getResourceSize(path);
        int i = 0;
        int j = 0;
        int len = 0;
        int k = 0;
        String result = new String();
        byte[] data = readResource(path, size);
        if (data == null || data.length <= 0) {
            return null;
        }
        if ((data.length > 1) && (data[0] == 59) && (data[1] == 67)) {
            data = xorBytes(data, xorKey);
        } else if ((data.length > 1) && (data[0] == -101) && (data[1] == -101)) {
            data = xorBytes(data, xorKey);
        }
        k = 0;
        if ((data.length >= 1) && (data[0] == 95)) {
            k = 2;
        }
        if ((data.length >= 2) && (data[0] == -1) && (data[1] == -2)) {
            return decodeUtf16(data);
        }
        i = k;
        j = 0;
        len = data.length - k;
        j = len + k;
        // Cuts the text at the first zero byte after the skipped prefix: with k = 2 and a zero at
        // index 7, len becomes 5 and j becomes 7.
        for (i =  k; i < j; i++) {
            if (data[i] == 0) {
                len = i - k;
                j = i;
                break;
            }
        }
        char[] chars = new char[len];

        // The first pass copies bytes as code points 0 to 255; the second pass below rewrites
        // control bytes, newline matches and the upper range.
        for (int i2 = 0; i2 < len; i2++) {
            int val = data[i2 + k];
            if (val < 0) {
                val += 256;
            }
            chars[i2] = (char)val;
        }
        for (i = k; i < j; i++) {
            int val = data[i];
            if (val < 0) {
                val += 256;
            }
            if (val == 0) {
                break;
            }

            if (val == newline) {
                chars[i - k] = ' ';
            }

            if (val < 10) {
                chars[i - k] = ' ';
            }
            // single-byte Cyrillic to Unicode
            if ((val >= 192) && (val <= 255)) {
                // Shifts 192 to 255 up by 848, so 192 becomes U+0410 and 255 becomes U+044F.
                chars[i - k] = (char)(val + 848);
            }
        }
        data = null;
        try {
            result = new String(chars);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Passes ' ' as newline, so only bytes below 10 are rewritten and line breaks survive for
     * wrapText.
     */
    public final String readTextSpaced(String path)
    {
        return readTextResource(path, ' ');
    }

    /**
     * Returns a mutable copy drawn over black at the same size, so transparent pixels turn black.
     * Null input and images already mutable give null. If memory runs out, the original immutable
     * image is returned instead.
     */
    static final Image makeMutableCopy(Image src)
    {
        if ((src == null) || (src.isMutable())) {
            return null;
        }
        Image result = null;
        Graphics g = null;
        try {
            result = Image.createImage(src.getWidth(), src.getHeight());
            g = result.getGraphics();
            g.setClip(0, 0, src.getWidth(), src.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, src.getWidth(), src.getHeight());
            g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
            src = null;
        } catch (OutOfMemoryError e) {
            result = src;
        }
        return result;
    }

    /**
     * Loads the static state from the record layout: byte 0 stage, 1 enabled, 2 firstRun, 3
     * Config.savedByte, 4 mode, 5 Config.savedLevel, 6 and 7 Config.savedNumber, 8 stepCount, 9
     * phase. Bytes are signed, so each single-byte field reads as -128 to 127, and buffer needs at
     * least 10 bytes.
     */
    private static final byte[] parseState(byte[] buffer)
    {
        stage = buffer[0];
        enabled = buffer[1] > 0;
        firstRun = buffer[2] > 0;
        Config.savedByte = buffer[3];
        mode = buffer[4];
        Config.savedLevel = buffer[5];
        // A stored level above the maximum is cut back to Config.maxSavedLevel.
        if (Config.savedLevel > Config.maxSavedLevel) {
            Config.savedLevel = Config.maxSavedLevel;
        }
        Config.savedNumber = Config.bytesToInt(buffer[6], buffer[7]);
        stepCount = buffer[8];
        phase = buffer[9];
        return buffer;
    }

    /**
     * Crops the srcW by srcH region at srcX, srcY, flips it, scales it to dstW by dstH and returns
     * a new RGB image; when srcX and srcY are 0, the sizes match and flip is 0, the same image
     * comes back. Mutable sources lose keepAlpha and the result goes through makeMutableCopy,
     * ending opaque over black. When alpha is kept, smooth is set and checkAlphaSupport reports no
     * blending, partial alpha is flattened against backgroundColor.
     */
    static final Image transformImage(Image srcImage, int srcX, int srcY, int srcW, int srcH, int dstW, int dstH, int flip, boolean keepAlpha, boolean smooth, int backgroundColor)
    {
        if (srcImage.isMutable()) {
            keepAlpha = false;
        }
        boolean isMutable = srcImage.isMutable();

        if ((srcX == 0) && (srcY == 0) && (dstW == srcW) && (dstH == srcH) && (flip == 0)) {
            return srcImage;
        }
        boolean hasAlpha = false;
        if ((keepAlpha)) {
            try {
                hasAlpha = checkAlphaSupport();
            } catch (Exception e) { }
        }

        int[] pixels = getFlippedPixels(srcImage, srcX, srcY, srcW, srcH, flip, keepAlpha);

        if ((dstW != srcW) || (dstH != srcH)) {
            // keepRawAlpha is true here, so averaged alpha survives resampling for fadeArray and
            // createRGBImage.
            pixels = resampleImageDefault(pixels, srcW, srcH, dstW, dstH, smooth, keepAlpha, true);
        }

        if ((keepAlpha) && (!hasAlpha) && (smooth)) {
            fadeArray(pixels, backgroundColor);
        }

        srcImage = null;
        srcImage = Image.createRGBImage(pixels, dstW, dstH, keepAlpha);
        pixels = null;

        if (isMutable) {
            srcImage = makeMutableCopy(srcImage);
        }
        return srcImage;
    }

    /**
     * Passes -1 as backgroundColor, so any flattening by fadeArray thresholds alpha instead of
     * blending.
     */
    static final Image transformImageDefault(Image srcImage, int srcX, int srcY, int srcW, int srcH, int dstW, int dstH, int flip, boolean keepAlpha, boolean smooth)
    {
        return transformImage(srcImage, srcX, srcY, srcW, srcH, dstW, dstH, flip, keepAlpha, smooth, -1);
    }

    /**
     * Resizes with smoothing and no alpha; null, an image already that size, or running out of
     * memory returns the input as is.
     */
    static final Image scaleImage(Image image, int width, int height)
    {
        try {
            if ((image != null) && ((image.getWidth() != width) || (image.getHeight() != height))) {
                image = transformImageDefault(image, 0, 0, image.getWidth(), image.getHeight(), width, height, 0, false, true);
            }
        } catch (OutOfMemoryError e) { }
        return image;
    }

    /**
     * Scales a pixel array in two passes, first across to newWidth by origHeight, then down to
     * newWidth by newHeight, skipping a pass whose size does not change. Destination x covers
     * source pixels prevSrc + 1 to src, where src is (x + 1) * origWidth / newWidth - 1 and the
     * last x always ends at the last source pixel. Without smooth each destination takes that last
     * pixel; with smooth, wide spans are averaged and narrow ones interpolated between src and src
     * + 1 by the fractional position.
     */
    static final int[] resampleImage(int[] pixels, int origWidth, int origHeight, int newWidth, int newHeight, boolean smooth, boolean useAlpha, boolean keepRawAlpha, boolean adaptive)
    {
        if ((newWidth == origWidth) && (newHeight == origHeight)) {
            return pixels;
        }

        if (pixels == null) {
            return pixels;
        }

        int threshold = 0;
        int startThreshold = threshold;
        int endThreshold = threshold;
        int midWidth = newWidth;
        int midHeight = origHeight;
        int[] tempData;

        // horizontal pass
        if ((midWidth != origWidth) || (midHeight != origHeight)) {
            // Adaptive mode snaps blend fractions near 0 or 256 to the ends: ratio is 256 times
            // the smaller width over the larger, and threshold is 15 * ratio / 32. Halving gives
            // ratio 128 and threshold 60, so fractions up to 60 or from 196 snap.
            if (adaptive) {
                int ratio = 256 * midWidth / origWidth;
                if (origWidth < midWidth) {
                    ratio = 256 * origWidth / midWidth;
                }
                threshold = 15 * ratio >> 5;
                startThreshold = threshold;
                endThreshold = threshold;
            }
            tempData = new int[midWidth * midHeight];
            for (int y = 0; y < midHeight; y++) {
                int prevSrc = -1;
                int lastX = midWidth - 1;
                int fraction = 0;
                for (int x = 0; x < midWidth; x++) {
                    // Scaling 6 to 3 gives src 1, 3 and 5, spans of two pixels each; scaling 3 to
                    // 6 gives 0, 0, 0, 1, 1, 2 after clamping, spans of 1 or 0.
                    int src = divide((x + 1) * origWidth, midWidth) - 1;
                    if (src < 0) {
                        src = 0;
                    }
                    if (x == lastX) {
                        src = origWidth - 1;
                    }
                    if (src >= origWidth) {
                        src = origWidth - 1;
                    }
                    int span = src - prevSrc;
                    if (smooth) {
                        long sumR = 0L;
                        long sumG = 0L;
                        long sumB = 0L;
                        long sumA = 0L;
                        // Averages only spans of more than one pixel, except that a two-pixel span
                        // after a nonzero fraction is interpolated. Scaling 6 to 4: x = 0 has src
                        // 0, span 1 and fraction 384 & 255 = 128, which stays above threshold 79,
                        // so pixels 0 and 1 mix half and half; x = 1 has src 2 and span 2 after
                        // that fraction, so it interpolates with fraction 768 & 255 = 0 and takes
                        // pixel 2.
                        if ((span > 1) && ((span != 2) || (fraction <= 0))) {
                            for (int k = prevSrc + 1; k <= src; k++) {
                                int index = origWidth * y + k;
                                int pixel = pixels[index];
                                // With these thresholds clampAlpha(256, ...) returns 256, so
                                // mixPixels yields the following pixel and k steps onto it.
                                if ((k == prevSrc + 1) && (fraction > 0)) {
                                    int first = pixels[index];
                                    if (k < origWidth - 1) {
                                        k++;
                                    }
                                    index = origWidth * y + k;
                                    pixel = mixPixels(first, pixels[index], clampAlpha(256, startThreshold), useAlpha, keepRawAlpha);
                                    int weight = 1;
                                    if (useAlpha) {
                                        weight = pixel >> 24 & 0xFF;
                                        sumA += weight;
                                    }
                                    sumR += (pixel >> 16 & 0xFF) * weight;
                                    sumG += (pixel >> 8 & 0xFF) * weight;
                                    sumB += (pixel & 0xFF) * weight;
                                }
                                // The last covered pixel is blended toward the next by the
                                // fractional part of the end position, and that fraction is kept
                                // for the next destination pixel.
                                if (k == src) {
                                    int part = divide(256 * (x + 1) * origWidth, midWidth) & 0xFF;
                                    fraction = part;
                                    int last = pixels[index];
                                    if (k < origWidth - 1) {
                                        k++;
                                    }
                                    pixel = mixPixels(last, pixels[origWidth * y + k], clampAlpha(part, endThreshold), useAlpha, keepRawAlpha);
                                }
                                int weight = 1;
                                if (useAlpha) {
                                    weight = pixel >> 24 & 0xFF;
                                    sumA += weight;
                                }
                                sumR += (pixel >> 16 & 0xFF) * weight;
                                sumG += (pixel >> 8 & 0xFF) * weight;
                                sumB += (pixel & 0xFF) * weight;
                            }
                            // A two-pixel span without alpha halves the sums; with alpha, colour
                            // sums are divided by the total alpha weight so transparent pixels do
                            // not darken the average, and alpha is divided by the span; otherwise
                            // all sums are divided by the span.
                            if ((span == 2) && (!useAlpha)) {
                                if (useAlpha) {
                                    sumA >>= 1;
                                }
                                sumR >>= 1;
                                sumG >>= 1;
                                sumB >>= 1;
                            } else if (span <= 0) {
                                sumA = 0L;
                            } else if (useAlpha) {
                                if (sumA > 0L) {
                                    sumR /= sumA;
                                    sumG /= sumA;
                                    sumB /= sumA;
                                }
                                sumA /= span;
                            } else {
                                sumR /= span;
                                sumG /= span;
                                sumB /= span;
                            }
                            // keepRawAlpha packs the averaged alpha; otherwise alpha under 128
                            // gives a transparent pixel when useAlpha is set, and everything else
                            // is forced opaque.
                            if (keepRawAlpha) {
                                tempData[y * midWidth + x] = (int)(sumA << 24 | sumR << 16 | sumG << 8 | sumB);
                            } else if ((sumA < 128L) && (useAlpha)) {
                                tempData[y * midWidth + x] = 0;
                            } else {
                                tempData[y * midWidth + x] = (int)(0xFFFFFFFFFF000000L | sumR << 16 | sumG << 8 | sumB);
                            }
                        } else {
                            int part = divide(256 * (x + 1) * origWidth, midWidth) & 0xFF;
                            fraction = part;
                            int k = src;
                            int first = pixels[origWidth * y + k];
                            if (k < origWidth - 1) {
                                k++;
                            }
                            tempData[y * midWidth + x] = mixPixels(first, pixels[origWidth * y + k], clampAlpha(part, threshold), useAlpha, keepRawAlpha);
                        }
                    } else {
                        // Nearest pick: the last source pixel of the span.
                        tempData[y * midWidth + x] = pixels[y * origWidth + src];
                    }
                    prevSrc = src;
                }
            }
        } else {
            tempData = pixels;
        }

        // Only the width changed, so the horizontal result is final.
        if ((newWidth == midWidth) && (newHeight == midHeight)) {
            return tempData;
        }

        // vertical pass
        int[] result = new int[newWidth * newHeight];
        // The vertical pass repeats the horizontal scheme with rows and columns swapped, reading
        // tempData whose row length is midWidth; the threshold is recomputed from the heights.
        if (adaptive) {
            int ratio = 256 * midHeight / newHeight;
            if (newHeight < midHeight) {
                ratio = 256 * newHeight / midHeight;
            }
            threshold = 15 * ratio >> 5;
            startThreshold = threshold;
            endThreshold = threshold;
        }
        for (int x = 0; x < newWidth; x++) {
            int prevSrc = -1;
            int lastY = newHeight - 1;
            int fraction = 0;
            for (int y = 0; y < newHeight; y++) {
                int src = divide((y + 1) * midHeight, newHeight) - 1;
                if (src < 0) {
                    src = 0;
                }
                if (y == lastY) {
                    src = midHeight - 1;
                }
                if (src >= midHeight) {
                    src = midHeight - 1;
                }
                int span = src - prevSrc;
                if (smooth) {
                    long sumR = 0L;
                    long sumG = 0L;
                    long sumB = 0L;
                    long sumA = 0L;
                    if ((span > 1) && ((span != 2) || (fraction <= 0))) {
                        for (int k = prevSrc + 1; k <= src; k++) {
                            int index = midWidth * k + x;
                            int pixel = tempData[index];
                            if ((k == prevSrc + 1) && (fraction > 0)) {
                                int first = tempData[index];
                                if (k < midHeight - 1) {
                                    k++;
                                }
                                index = midWidth * k + x;
                                pixel = mixPixels(first, tempData[index], clampAlpha(256, startThreshold), useAlpha, keepRawAlpha);
                                int weight = 1;
                                if (useAlpha) {
                                    weight = pixel >> 24 & 0xFF;
                                    sumA += weight;
                                }
                                sumR += (pixel >> 16 & 0xFF) * weight;
                                sumG += (pixel >> 8 & 0xFF) * weight;
                                sumB += (pixel & 0xFF) * weight;
                            }
                            if (k == src) {
                                int part = divide(256 * (y + 1) * midHeight, newHeight) & 0xFF;
                                fraction = part;
                                int last = tempData[index];
                                if (k < midHeight - 1) {
                                    k++;
                                }
                                pixel = mixPixels(last, tempData[midWidth * k + x], clampAlpha(part, endThreshold), useAlpha, keepRawAlpha);
                            }
                            int weight = 1;
                            if (useAlpha) {
                                weight = pixel >> 24 & 0xFF;
                                sumA += weight;
                            }
                            sumR += (pixel >> 16 & 0xFF) * weight;
                            sumG += (pixel >> 8 & 0xFF) * weight;
                            sumB += (pixel & 0xFF) * weight;
                        }
                        if ((span == 2) && (!useAlpha)) {
                            if (useAlpha) {
                                sumA >>= 1;
                            }
                            sumR >>= 1;
                            sumG >>= 1;
                            sumB >>= 1;
                        } else if (span <= 0) {
                            sumA = 0L;
                        } else if (useAlpha) {
                            if (sumA > 0L) {
                                sumR /= sumA;
                                sumG /= sumA;
                                sumB /= sumA;
                            }
                            sumA /= span;
                        } else {
                            sumR /= span;
                            sumG /= span;
                            sumB /= span;
                        }
                        if (keepRawAlpha) {
                            result[y * newWidth + x] = (int)(sumA << 24 | sumR << 16 | sumG << 8 | sumB);
                        } else if ((sumA < 128L) && (useAlpha)) {
                            result[y * newWidth + x] = 0;
                        } else {
                            result[y * newWidth + x] = (int)(0xFFFFFFFFFF000000L | sumR << 16 | sumG << 8 | sumB);
                        }
                    } else {
                        int part = divide(256 * (y + 1) * midHeight, newHeight) & 0xFF;
                        fraction = part;
                        int k = src;
                        int first = tempData[midWidth * k + x];
                        if (k < midHeight - 1) {
                            k++;
                        }
                        result[y * newWidth + x] = mixPixels(first, tempData[midWidth * k + x], clampAlpha(part, threshold), useAlpha, keepRawAlpha);
                    }
                } else {
                    result[y * newWidth + x] = tempData[src * midWidth + x];
                }
                prevSrc = src;
            }
        }

        return result;
    }

    /**
     * Always resamples in adaptive mode.
     */
    static final int[] resampleImageDefault(int[] pixels, int origWidth, int origHeight, int newWidth, int newHeight, boolean smooth, boolean useAlpha, boolean keepRawAlpha)
    {
        return resampleImage(pixels, origWidth, origHeight, newWidth, newHeight, smooth, useAlpha, keepRawAlpha, true);
    }

    /**
     * Snaps a blend fraction to its ends: with threshold 60, 50 gives 0, 200 gives 256 and 100
     * stays 100.
     */
    static final int clampAlpha(int value, int threshold)
    {
        if (value <= threshold) {
            return 0;
        }
        if (value >= 256 - threshold) {
            return 256;
        }
        return value;
    }

    /**
     * Caps every pixel's alpha at alpha, itself capped at 255, leaving pixels already below it
     * alone: with alpha 128, 0xFF112233 becomes 0x80112233 and 0x40112233 stays. The pixels come
     * through getFlippedPixels with keepAlpha, so transparency of immutable images is recovered
     * first.
     */
    static final Image applyAlphaLevel(Image image, int alpha)
    {
        int alphaLevel = alpha;

        int origWidth = image.getWidth();
        int origHeight = image.getHeight();

        int[] pixels = getFlippedPixels(image, 0, 0, origWidth, origHeight, 0, true);

        if (alphaLevel > 255) {
            alphaLevel = 255;
        }
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >> eightBits * 3 & 0xFF) > alphaLevel) {
                pixels[i] = pixels[i] & 0xFFFFFF | (alphaLevel << eightBits * 3);
            }
        }
        image = null;
        image = Image.createRGBImage(pixels, origWidth, origHeight, true);

        return image;
    }

    /**
     * Breaks text into lines at '\n' and '\r', a '\r\n' or '\n\r' pair counting as one break, and,
     * when measure is set, where the running width from font passes width: at the last space, or
     * inside a word too wide on its own. Without measure every character counts 5. A virtual line
     * end after the last character emits the final line, so text ending in a line break yields a
     * trailing empty line; at most length + 1 lines come back.
     */
    final String[] wrapText(String text, BitmapFont font, int width, boolean measure, boolean trimSpaces)
    {
        int length = text.length();
        // one loop step adds at most one line
        String[] lines = new String[length + 1];

        int wordWidth = 0;
        int lineWidth = 0;
        int charsSinceBreak = 0;
        int lineCount = 0;
        int lineStart = 0;
        int breakPos = 1;
        int nextStart = 0;

        for (int i = 0; i < length + 1; i++) {
            char ch;
            if (i >= length) {
                ch = '\n';
            } else {
                ch = text.charAt(i);
            }
            char current = ch;

            int advance;
            if (measure) {
                advance = font.charAdvance(ch);
            } else {
                advance = 5;
            }

            if ((ch != '\n') && (ch != '\r')) {
                lineWidth += advance;
                wordWidth += advance;
            }

            switch (current) {
                case '\n':
                case '\r':
                    breakPos = i;
                    // Forcing lineWidth past width together with ch = '\n' below makes this
                    // iteration emit a line.
                    lineWidth = width + 1;
                    wordWidth = 0;
                    if (i < length) {
                        if (++i < length) {
                            char prev = ch;
                            char next = text.charAt(i);
                            // Skips the second character of a mixed pair; two equal ones, as in
                            // "\n\n", stay separate breaks and leave an empty line between them.
                            if (((next == '\n') || (next == '\r')) && (next != prev)) {
                                i++;
                            }
                        }
                        nextStart = i;
                        // nextStart marks where the next line begins; i steps back because the
                        // loop increments it.
                        i--;
                    } else {
                        nextStart = length;
                    }
                    ch = '\n';
                    break;

                case ' ':
                    breakPos = i + 1;
                    wordWidth = 0;
                    break;

                default:
                    break;
            }

            if (((lineWidth > width) && (measure)) || (ch == '\n')) {
                // No space since the line began, so the line is cut after charsSinceBreak
                // characters and the carried-over piece is measured to start the next line's
                // width.
                if ((breakPos == lineStart) && (charsSinceBreak > 0)) {
                    breakPos = lineStart + charsSinceBreak;
                    wordWidth = 0;
                    if ((i < length) && (i + 1 > breakPos)) {
                        wordWidth = font.stringWidth(text.substring(breakPos, i + 1));
                    }
                }

                if (breakPos > lineStart) {
                    lines[lineCount] = text.substring(lineStart, breakPos);
                } else {
                    lines[lineCount] = "";
                }

                lineStart = breakPos;

                // Skips the line-end characters so they never start the next line.
                if (lineStart < nextStart) {
                    lineStart = nextStart;
                }
                breakPos = lineStart;
                lineWidth = wordWidth;
                charsSinceBreak = i - breakPos + 1;

                // With trimSpaces, trailing spaces are removed from the finished line, so "go  "
                // becomes "go".
                if ((trimSpaces) && (lines[lineCount] != null) && (lines[lineCount].length() > 0)) {
                    while ((lines[lineCount].length() > 0) && (lines[lineCount].charAt(lines[lineCount].length() - 1) == ' ')) {
                        lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);
                    }
                }
                lineCount++;
            } else {
                charsSinceBreak++;
            }
        }
        String[] results = new String[lineCount];
        System.arraycopy(lines, 0, results, 0, lineCount);
        return results;
    }

    /**
     * Wraps with trailing spaces trimmed from each line.
     */
    final String[] wrapTextDefault(String text, BitmapFont font, int width, boolean measure)
    {
        return wrapText(text, font, width, measure, true);
    }

    /**
     * Collects every decimal digit of str in order and negates the result if a '-' appears
     * anywhere: "x-1a2" gives -12, while "" and null give 0. More than nine digits can overflow
     * int.
     */
    static final int parseSignedInt(String str)
    {
        int result = 0;
        boolean negative = false;

        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);

                if (c == '-')
                    negative = true;

                if ((c >= '0') && (c <= '9')) {
                    result *= 10;
                    result += c - '0';
                }
            }
        }

        if (negative)
            result = -result;

        return result;
    }

    /**
     * Tests once whether the device blends partial alpha and caches the answer in alphaSupport. A
     * 2 by 2 image of 0x80FFFFFF is drawn over black; blending leaves a blue value between 16 and
     * 224, near 128, whereas drawing the pixel fully or not at all would read 255 or 0. The
     * display must also report more than two alpha levels. Exceptions raised before the try
     * propagate to the caller.
     */
    static final boolean checkAlphaSupport()
    {
        if (alphaSupport == 0) {
            int width = 2;
            int height = 2;
            Image image = null;
            int[] pixels = null;

            // draw half-transparent white onto black and check that it blends
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0x80FFFFFF;
            }
            image = Image.createRGBImage(pixels, width, height, true);

            Image rgb = Image.createImage(width, height);
            Graphics g = rgb.getGraphics();
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

            pixels = new int[width * height];
            rgb.getRGB(pixels, 0, width, 0, 0, width, height);

            try {
                if (((pixels[0] & 0xFF) > 16) && ((pixels[0] & 0xFF) < 224) && (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2)) {
                    alphaSupport = 1;
                } else {
                    alphaSupport = -1;
                }
            } catch (Exception e) {
                alphaSupport = -1;
            }
        }
        return alphaSupport > 0;
    }

    /**
     * Decodes little-endian UTF-16, low byte first, so bytes 41 00 give 'A'. A leading FF FE byte
     * order mark is skipped, decoding stops at the first zero code unit or a zero final byte, and
     * a leading "_&" is removed from the result.
     */
    public final String decodeUtf16(byte[] data)
    {
        int start = 0;

        if ((data.length >= 2) && (data[0] == -1) && (data[1] == -2)) {
            start = 2;
        }

        int size = 0;
        for (int i = start; i < data.length; i += 2) {
            if ((data[i] == 0) && ((i + 1 >= data.length) || (data[(i + 1)] == 0)))
                break;
            size++;
        }

        char[] chars = new char[size];
        int j = 0;
        int k = 0;
        int pos = start;

        for (int i = 0; i < size; i++) {
            j = data[pos];
            if (j < 0) {
                j += 256;
            }
            pos++;
            k = data[pos];
            if (k < 0) {
                k += 256;
            }
            pos++;
            chars[i] = (char)(k * 256 + j);
        }

        data = null;
        String text = new String(chars);
        chars = null;

        if ((text != null) && (text.length() >= 2) && (text.charAt(0) == '_') && (text.charAt(1) == '&')) {
            text = text.substring(2, text.length());
        }

        return text;
    }

    /**
     * Drops the shared instance; static helpers that read through it need createInstance again.
     */
    public final static void clearInstance()
    {
        instance = null;
    }

    /**
     * Replaces the shared instance with a fresh one.
     */
    public final static void createInstance()
    {
        instance = new GameUtil();
    }

    /**
     * Interpolates each channel from pixel1 toward pixel2 by alpha / 256 and clamps to 0 to 255;
     * negative differences are shifted as magnitudes, so both directions round toward pixel1.
     * Example: 0xFF000000 toward 0xFFFFFFFF at alpha 64 gives 255 * 64 >> 8 = 63 per channel,
     * 0xFF3F3F3F. alpha 0 returns pixel1 and 256 returns pixel2. keepRawAlpha keeps the mixed
     * alpha; otherwise alpha under 128 with keepAlpha gives 0 and the rest is opaque.
     */
    static final int mixPixels(int pixel1, int pixel2, int alpha, boolean keepAlpha, boolean keepRawAlpha)
    {
        if (pixel1 == pixel2) {
            return pixel1;
        }

        int fullScale = 256;
        int alphaLevel = alpha;
        if (alphaLevel == fullScale) {
            return pixel2;
        }
        if (alphaLevel == 0) {
            return pixel1;
        }

        int a1 = 0;
        int a2 = 0;
        int r1 = 0;
        int r2 = 0;
        int g1 = 0;
        int g2 = 0;
        int b1 = 0;
        int b2 = 0;
        int a = 0;
        int r = 0;
        int g = 0;
        int b = 0;

        a1 = pixel1 >> 24 & 0xFF;
        r1 = pixel1 >> 16 & 0xFF;
        g1 = pixel1 >> 8 & 0xFF;
        b1 = pixel1 & 0xFF;

        a2 = pixel2 >> 24 & 0xFF;
        r2 = pixel2 >> 16 & 0xFF;
        g2 = pixel2 >> 8 & 0xFF;
        b2 = pixel2 & 0xFF;

        int diffA = a2 - a1;
        int diffR = r2 - r1;
        int diffG = g2 - g1;
        int diffB = b2 - b1;

        diffA *= alphaLevel;
        diffR *= alphaLevel;
        diffG *= alphaLevel;
        diffB *= alphaLevel;

        if (diffA < 0) {
            a = a1 - (-diffA >> eightBits);
        } else {
            a = a1 + (diffA >> eightBits);
        }

        if (diffR < 0) {
            r = r1 - (-diffR >> eightBits);
        } else {
            r = r1 + (diffR >> eightBits);
        }

        if (diffG < 0) {
            g = g1 - (-diffG >> eightBits);
        } else {
            g = g1 + (diffG >> eightBits);
        }

        if (diffB < 0) {
            b = b1 - (-diffB >> eightBits);
        } else {
            b = b1 + (diffB >> eightBits);
        }

        if (a < 0) {
            a = 0;
        }
        if (a > 255) {
            a = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (r > 255) {
            r = 255;
        }
        if (g < 0) {
            g = 0;
        }
        if (g > 255) {
            g = 255;
        }
        if (b < 0) {
            b = 0;
        }
        if (b > 255) {
            b = 255;
        }

        if (keepRawAlpha) {
            return (a << eightBits * 3) | (r << eightBits * 2) | (g << eightBits) | b;
        }

        if ((a < 128) && (keepAlpha)) {
            return 0;
        }
        return 0xFF000000 | (r << eightBits * 2) | (g << eightBits) | b;
    }

    /**
     * Blends color2 at alpha / 256 with color1 at the rest. With keepAlpha and either colour not
     * opaque, each channel is also weighted by its colour's alpha, so a fully transparent color1
     * adds nothing: r = (r1 * inverse * a1 + r2 * alpha * a2) / (a1 * inverse + a2 * alpha).
     * Otherwise channels are summed and shifted by 8: 0xFF0000 with 0 at alpha 128 gives red 127.
     * Without keepAlpha the alpha is 0, so keepRawAlpha then packs alpha 0.
     */
    static final int mixColors(int color1, int color2, int alpha, boolean keepAlpha, boolean keepRawAlpha)
    {
        if (color1 == color2) {
            return color1;
        }

        int inverse = 256 - alpha;
        int alphaLevel = alpha;
        if (inverse == 0) {
            return color2;
        }
        if (alphaLevel == 0) {
            return color1;
        }

        long a1 = 0L;
        long a2 = 0L;
        long a = 0L;
        long r;
        long g;
        long b;

        if (keepAlpha) {
            a1 = color1 >> eightBits * 3 & 0xFF;
        }
        long r1 = (color1 >> eightBits * 2 & 0xFF) * inverse;
        long g1 = (color1 >> eightBits & 0xFF) * inverse;
        long b1 = (color1 & 0xFF) * inverse;

        if (keepAlpha) {
            a2 = color2 >> eightBits * 3 & 0xFF;
        }
        long r2 = (color2 >> eightBits * 2 & 0xFF) * alphaLevel;
        long g2 = (color2 >> eightBits & 0xFF) * alphaLevel;
        long b2 = (color2 & 0xFF) * alphaLevel;

        long sum = 0L;
        if ((keepAlpha) && ((a1 < 255L) || (a2 < 255L))) {
            sum = a1 * inverse + a2 * alphaLevel;
        }

        if (keepAlpha) {
            a = a1 * inverse + a2 * alphaLevel >> eightBits;
        }
        if (a < 0L) {
            a = 0L;
        }
        if (a > 255L) {
            a = 255L;
        }

        if (sum > 0L) {
            r = (r1 * a1 + r2 * a2) / sum;
            if (r < 0L) {
                r = 0L;
            }
            if (r > 255L) {
                r = 255L;
            }
            g = (g1 * a1 + g2 * a2) / sum;
            if (g < 0L) {
                g = 0L;
            }
            if (g > 255L) {
                g = 255L;
            }
            b = (b1 * a1 + b2 * a2) / sum;
            if (b < 0L) {
                b = 0L;
            }
            if (b > 255L) {
                b = 255L;
            }
        } else {
            r = r1 + r2 >> eightBits;
            if (r < 0L) {
                r = 0L;
            }
            if (r > 255L) {
                r = 255L;
            }
            g = g1 + g2 >> eightBits;
            if (g < 0L) {
                g = 0L;
            }
            if (g > 255L) {
                g = 255L;
            }
            b = b1 + b2 >> eightBits;
            if (b < 0L) {
                b = 0L;
            }
            if (b > 255L) {
                b = 255L;
            }
        }

        if (keepRawAlpha) {
            return (int)(a << eightBits * 3 | r << eightBits * 2 | g << eightBits | b);
        }
        if ((a < 128L) && (keepAlpha)) {
            return 0;
        }
        return (int)(0xFFFFFFFFFF000000L | r << eightBits * 2 | g << eightBits | b);
    }

    /**
     * Draws text inside the box x, y, width, height intersected with the current clip, restoring
     * the clip afterwards; widths leave out font.spacing once. Text narrower than width - 2 is
     * drawn at tx, ty with anchor. Otherwise, without loop, it is cut with "..."; with loop, it
     * scrolls from x by scrollOffset using anchor 20, which is TOP | LEFT.
     */
    static final void drawClippedText(Graphics g, BitmapFont font, String text, int x, int y, int width, int height, boolean loop, int tx, int ty, int anchor)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int left = x;
        int top = y;
        if (left < clipX) {
            width -= clipX - left;
            left = clipX;
        }
        if (top < clipY) {
            height -= clipY - top;
            top = clipY;
        }
        if (left + width > clipX + clipWidth) {
            width = clipX + clipWidth - left;
        }
        if (top + height > clipY + clipHeight) {
            height = clipY + clipHeight - top;
        }
        g.setClip(left, top, width, height);
        String dots = "...";
        int strlen = font.stringWidth(text) - font.spacing;
        int dotsWidth = font.stringWidth(dots) - font.spacing;
        // The scroll step per call is six eighths of the width of 'A', at least 1: an advance of 8
        // gives 6.
        int scrollSpeed = font.charAdvance('A') * 6 >> 3;
        if (scrollSpeed < 1) {
            scrollSpeed = 1;
        }
        if (strlen <= width - 2) {
            font.drawString(g, text, tx, ty, anchor);
        } else if (!loop) {
            String shortened = null;
            int total = 0;
            for (int i = 0; i < text.length(); i++) {
                total += font.charAdvance(text.charAt(i));
                // Cuts before the first character at which the running width reaches width minus
                // the dots; with width 50 and dots 9 wide, characters are kept while the sum stays
                // under 41.
                if (total >= width - dotsWidth) {
                    shortened = text.substring(0, i) + dots;
                    break;
                }
            }
            if (shortened == null) {
                shortened = text;
            }
            font.drawString(g, shortened, tx, ty, anchor);
        } else {
            font.drawString(g, text, x - scrollOffset, ty, 20);
            scrollOffset += scrollSpeed;
            // Once the text has moved past its own width it restarts at -width, entering again
            // from the box's right edge, and wrapCount records the lap.
            if (scrollOffset >= strlen) {
                scrollOffset = -width;
                wrapCount++;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Writes the static state into buffer in the layout parseState reads, truncating each value to
     * a signed byte, so stage 300 is stored as 44. mode is written only when positive, so zero or
     * a negative mode leaves byte 4 as it was.
     */
    private static final byte[] serializeState(byte[] buffer)
    {
        buffer[0] = (byte)stage;
        buffer[1] = 0;
        if (enabled) {
            buffer[1] = 1;
        }
        buffer[2] = 0;
        if (firstRun) {
            buffer[2] = 1;
        }
        buffer[3] = Config.savedByte;
        if (mode > 0) {
            buffer[4] = ((byte)mode);
        }
        buffer[5] = Config.savedLevel;
        byte[] bytes = Config.intToBytes(Config.savedNumber);
        buffer[6] = bytes[0];
        buffer[7] = bytes[1];
        buffer[8] = (byte)stepCount;
        buffer[9] = (byte)phase;
        return buffer;
    }
    /**
     * Names of the fields of a region line of /glomo.cfg: key;name;number;prefix.
     */
    static final String[] regionFields = { "key", "name", "number", "prefix" };

    /**
     * Region keys are letters: index 0 is "a", 1 is "b", and so on.
     */
    static final String toEntryKey(int index)
    {
        return String.valueOf((char)('a' + index));
    }

    /**
     * Inverse of toEntryKey using only the first character: "c" and "cz" both give 2, and an empty
     * key throws.
     */
    static final int toCharIndex(String key)
    {
        return key.charAt(0) - 'a';
    }

    /**
     * Returns a new GameUtil holding the fields of the region line with that key, or null when no
     * line has it. Line 0 is the header, not a region.
     */
    final GameUtil selectEntry(String[] lines, String key)
    {
        for (int i = 1; i < lines.length; i++) {
            // Each line is split at ';' and its first field compared with key; the matching fields
            // are stored under the names in regionFields, in order.
            String[] fields = TextUtils.split(";", lines[i]);
            if (fields[0].equals(key)) {
                GameUtil entry = new GameUtil();
                // The new entry takes this object's midlet before its fields are filled.
                entry.setMidlet(midlet);
                entry.putAll(regionFields, fields);
                return entry;
            }
        }
        return null;
    }

    /** Counts the region lines, skipping the header and empty lines. */
    final int entryCount(String[] lines)
    {
        int count = 0;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the entry's "key" field, the first name in regionFields.
     */
    final String getStateCode()
    {
        return getString(regionFields[0]);
    }

    /**
     * Overwrites the "key" field with the given key.
     */
    final void resetSelection(String key)
    {
        putString(regionFields[0], key);
    }
}
