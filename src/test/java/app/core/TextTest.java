package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bitmap font and the glyph-byte text codec, with the MIDlet host started. */
public class TextTest {
    static Config game;
    static BitmapFont font;
    static TextCodec codec;

    @BeforeClass
    public static void startHost() throws Exception {
        game = Host.start(false, "memory");
        font = game.font;
        codec = game.codec;
    }

    static String rows(byte[][] rows) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            text.append(i == 0 ? "" : "|").append(codec.decode(codec.trimNewlines(rows[i])));
        }
        return text.toString();
    }

    /** Leftmost and rightmost columns holding the colour. */
    static int[] span(Image image, int colour) {
        int[] span = { image.getWidth(), -1 };
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (Host.pixel(image, x, y) == colour) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    static Image blank() {
        Image image = Image.createImage(100, 30);
        Graphics g = image.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 100, 30);
        return image;
    }

    @Test
    public void glyphsMapLatinAndCyrillicInBothCases() {
        assertEquals(33, font.charToGlyph('A'));
        assertEquals(100, font.charToGlyph('a'));
        assertEquals(64, font.charToGlyph('\u0410'));
        assertEquals(131, font.charToGlyph('\u0430'));
        assertEquals(174, font.charToGlyph('\n'));
        assertEquals(0, font.charToGlyph('\u20AC'));
        assertEquals("Hi \u0416\u0436", codec.decode(codec.encodeString("Hi \u0416\u0436")));
        assertArrayEquals(new byte[] { 100, 33 }, codec.encodeBytes("aA"));
        assertEquals(" ", codec.decode(new byte[] { (byte) 250 }));
        assertArrayEquals(new byte[] { 100, (byte) 131 }, codec.remapBytes(new byte[] { 33, 64 }, false));
        assertArrayEquals(new byte[] { 33, 64 }, codec.remapBytes(new byte[] { 100, (byte) 131 }, true));
    }

    @Test
    public void widthsCountSpacingAndLineBreaksTakeNone() {
        assertEquals(10, font.stringWidth("AB"));
        assertEquals(0, font.charAdvance('\n'));
        assertEquals(6, font.charAdvance(' '));
        assertEquals(10, font.stringWidthRange("ABC", 1, 10));
        assertEquals(10, font.byteWidth(codec.encodeBytes("AB")));
        assertEquals(8, font.refreshLineHeight());
    }

    @Test
    public void textIsAnchoredAtItsRightEdgeOrCentre() {
        Image image = blank();
        font.drawString(image.getGraphics(), "AB", 50, 10, BitmapFont.ANCHOR_RIGHT);
        assertArrayEquals(new int[] { 40, 48 }, span(image, 0xFFFFFF));
        image = blank();
        codec.drawText(image.getGraphics(), font, codec.encodeBytes("AB"), 50, 10, 1);
        assertArrayEquals(new int[] { 46, 54 }, span(image, 0xFFFFFF));
    }

    @Test
    public void richTextSwitchesToTheSecondFontAtTheMarker() {
        Image image = blank();
        boolean alt = codec.drawRichText(image.getGraphics(), font, game.highlightFont, codec.encodeBytes("AB^CD"), 0, 10, 0, false);
        assertTrue(alt);
        assertArrayEquals(new int[] { 1, 9 }, span(image, 0xFFFFFF));
        assertArrayEquals(new int[] { 11, 19 }, span(image, 0x202020));
        assertEquals("AB^CD|EF", rows(codec.wrapRich(codec.encodeBytes("AB^CD#EF"), font, game.highlightFont, 1000, true, true, false)));
    }

    @Test
    public void resourcesPackIntoGlyphsPlainWithHeaderOrUtf16() {
        assertArrayEquals(new byte[] { 33, 101, 0, 102, 64, (byte) 131 }, codec.packText("/t-plain.txt", ' '));
        assertArrayEquals(new byte[] { 33, 101 }, codec.packText("/t-header.txt", ' '));
        assertArrayEquals(new byte[] { 0x41, 0x62, 0x10 }, codec.packText("/t-utf16.txt", ' '));
        assertEquals(null, codec.packText("/missing.txt", ' '));
    }

    @Test
    public void linesBreakAtHashAndNewlineAndWrapAtSpaces() {
        assertEquals("Invite|friends", rows(codec.splitLines(codec.encodeBytes("Invite#friends"))));
        assertEquals("one two|three", rows(codec.splitLines(codec.encodeBytes("one two\nthree"))));
        byte[][] wrapped = codec.wrapPlain(codec.encodeBytes("aaa bbb ccc"), font, 30, true, true, false);
        for (int i = 0; i < wrapped.length; i++) {
            assertTrue(codec.measureWidth(wrapped[i]) < 30);
        }
        assertEquals("aaa|bbb|ccc", rows(wrapped));
    }

    @Test
    public void hyphenationSplitsLongRussianWordsWithADash() {
        byte[] word = codec.encodeBytes("\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430");
        byte[] marked = codec.hyphenate(word);
        assertTrue(marked.length > word.length);
        byte[][] plain = codec.wrapPlain(codec.encodeBytes("\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430"), font, 30, true, true, false);
        byte[][] hyphened = codec.wrapPlain(word, font, 30, true, true, true);
        assertFalse(rows(plain).indexOf('-') >= 0);
        assertTrue(rows(hyphened), rows(hyphened).indexOf("-|") > 0);
        assertEquals(rows(plain).replace("|", ""), rows(hyphened).replace("-|", ""));
    }

    @Test
    public void bytesAbove127ConvertCompareAndTrimInLongLists() {
        assertEquals('\u0430', codec.toChar((byte) 131));
        assertEquals('\n', codec.toChar((byte) 174));
        assertTrue(codec.compareChars((byte) 131, (byte) 125, false, 2)); // Cyrillic after Latin
        byte[][] lines = new byte[200][];
        byte[][] padded = new byte[200][];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = codec.encodeBytes("a\n");
            padded[i] = new byte[] { 0, 100, 0 };
        }
        assertEquals(1, codec.trimNewlinesAll(lines)[199].length);
        assertEquals(1, codec.trimZerosAll(padded)[199].length);
    }

    @Test
    public void fieldsAreCutCountingFromEitherEnd() {
        byte[] data = codec.encodeBytes("ab:cd:ef");
        assertEquals("cd", codec.decode(codec.cutField(data, ':', true, 1)));
        assertEquals("ef", codec.decode(codec.cutField(data, ':', true, 2)));
        assertEquals("cd", codec.decode(codec.cutField(data, ':', false, 1)));
        assertEquals("ab", codec.decode(codec.cutField(data, ':', false, 2)));
    }

    @Test
    public void aFontWithFewerGlyphsMeasuresAndDrawsLineBreaks() {
        BitmapFont small = BitmapFont.createDefault();
        small.glyphCount = 127;
        int[][] metrics = new int[6][small.glyphCount + 2];
        for (int j = 0; j < 6; j++) {
            System.arraycopy(font.metrics[j], 0, metrics[j], 0, small.glyphCount);
        }
        small.metrics = metrics;
        assertEquals(0, small.charAdvance('\n'));
        assertEquals(10, small.stringWidth("A\r\nB"));
        Image image = blank();
        small.drawString(image.getGraphics(), "A\nB", 0, 10, 0);
        Image plain = blank();
        font.drawString(plain.getGraphics(), "AB", 0, 10, 0);
        assertArrayEquals(span(plain, 0xFFFFFF), span(image, 0xFFFFFF));
    }
}
