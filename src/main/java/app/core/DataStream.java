package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One object serves as Config.renderer and Config.dataStream: a big-endian byte stream with array
 * helpers, the 16.16 sine and cosine tables, and the drawing calls that work on the Graphics which
 * Config's paint hands over.
 */
public class DataStream {

    /**
     * sin and cos of whole degrees 0..359, 65536 meaning 1.0; taken from GameUtil.sineTable, so
     * GameUtil.initTables must have run first.
     */
    static int[] sinTable;
    static int[] cosTable;

    byte[] buffer;
    int position;
    Config config;
    Graphics graphics;
    BitmapFont currentFont;

    public DataStream(Config config, int size) {
        this.config = config;
        this.buffer = new byte[size];
        this.position = 0;
        if (sinTable == null) {
            int[] sin = new int[360];
            int[] cos = new int[360];
            // GameUtil.sineTable has 8 entries a degree and 15 fraction bits.
            for (int angle = 0; angle < 360; angle++) {
                sin[angle] = GameUtil.sineTable[angle << 3] << 1;
                cos[angle] = GameUtil.sineTable[((angle + 90) % 360) << 3] << 1;
            }
            sinTable = sin;
            cosTable = cos;
        }
    }

    final short readShort() {
        int high = buffer[position++] & 0xFF;
        int low = buffer[position++] & 0xFF;
        return (short) (high << 8 | low);
    }

    final void writeShort(short value) {
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    /** A short length, then that many bytes. */
    final byte[] readBytes() {
        byte[] bytes = new byte[readShort()];
        System.arraycopy(buffer, position, bytes, 0, bytes.length);
        position += bytes.length;
        return bytes;
    }

    /** null is written as length 0. */
    final void writeBytes(byte[] bytes) {
        int length = bytes == null ? 0 : bytes.length;
        writeShort((short) length);
        if (length > 0) {
            System.arraycopy(bytes, 0, buffer, position, length);
            position += length;
        }
    }

    final byte[] resizeBytes(byte[] data, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, Math.min(data.length, length));
        return result;
    }

    final byte[] trimBytes(byte[] data, int length) {
        return resizeBytes(data, length);
    }

    /** With empty set the new array keeps none of the old rows. */
    final byte[][] resizeRows(byte[][] rows, int length, boolean empty) {
        byte[][] result = new byte[length][];
        if (!empty) {
            System.arraycopy(rows, 0, result, 0, Math.min(rows.length, length));
        }
        return result;
    }

    final byte[][] trimRows(byte[][] rows, int length) {
        return resizeRows(rows, length, false);
    }

    /** Wraps value into min..max-1; 370 in 0..360 gives 10, -10 gives 350. */
    final short normalize(int min, int max, int value) {
        int range = max - min;
        int offset = (value - min) % range;
        if (offset < 0) {
            offset += range;
        }
        return (short) (min + offset);
    }

    /** Draws glyph bytes with font, which becomes the current font. */
    final void drawText(Graphics g, BitmapFont font, byte[] text, int x, int y, int anchor) {
        currentFont = font;
        font.drawBytes(g, text, x, y, anchor);
    }

    /** Width of glyph bytes in the current font. */
    final int textWidth(byte[] text) {
        return currentFont.byteWidth(text);
    }

    /** Sets the current font back; style is the caller's default style, kept for its form. */
    final void restoreFont(BitmapFont font, int style) {
        currentFont = font;
    }

    /**
     * anchor is laid out like a phone keypad: 1 top-left, 2 top-centre, 5 centre, 9 bottom-right.
     * mirror flips the image left to right.
     */
    final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean mirror) {
        int column = (anchor - 1) % 3;
        int row = (anchor - 1) / 3;
        int left = x - (image.getWidth() * column >> 1);
        int top = y - (image.getHeight() * row >> 1);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Sets the clip back to the whole screen. */
    final void prepareOverlay() {
        graphics.setClip(0, 0, config.screenWidth, config.screenHeight);
    }

    /** GameScreen.fillAlphaRect on the current Graphics; layer is the caller's overlay layer. */
    final void fillAlphaRect(int x, int y, int width, int height, int color, int alpha, int layer) {
        GameScreen.fillAlphaRect(graphics, x, y, width, height, color, alpha);
    }

    /** A value in [0] swinging between 0 and size: [1] holds size, [2] the direction. */
    final short[] createWobble(int start, int size) {
        return new short[] { (short) start, (short) size, 1 };
    }

    final void updateWobble(short[] wobble) {
        if (wobble[0] >= wobble[1]) {
            wobble[2] = -1;
        }
        if (wobble[0] <= 0) {
            wobble[2] = 1;
        }
        wobble[0] = (short) (wobble[0] + (wobble[1] > 0 ? wobble[2] : 0));
    }

    /**
     * A byte counter in [0] stepping from first to last by step and starting again at first. The
     * delay, bounce and repeat arguments are the caller's form; this counter steps every tick.
     */
    final byte[] createCounter(int first, int last, int step, int delay, boolean bounce, int repeat) {
        return new byte[] { (byte) first, (byte) first, (byte) last, (byte) step };
    }

    final void tickCounter(byte[] counter) {
        counter[0] = (byte) (counter[0] + counter[3]);
        if (counter[0] > counter[2]) {
            counter[0] = counter[1];
        }
    }
}
