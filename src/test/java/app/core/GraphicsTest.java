package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Images, tables, sprites, oscillators and device-font text, with the MIDlet host started. */
public class GraphicsTest {
    static Config game;

    @BeforeClass
    public static void startHost() throws Exception {
        game = Host.start(false, "memory");
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void imagesLoadCropFlipResizeAndFade() {
        Image cell = GameUtil.loadImage("/0.png");
        assertEquals(64, cell.getWidth());
        try {
            GameUtil.loadImage("/missing.png");
            fail("a missing image loads");
        } catch (Exception expected) {
        }
        int[] row = { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006, 0xFF000007, 0xFF000008 };
        Image strip = Image.createRGBImage(row, 4, 2, true);
        // From the 4x2 strip, columns 1 and 2 come back mirrored left to right. With 1 instead of
        // 2, the rows are swapped as well.
        Image cropped = GameUtil.transformImage(strip, 1, 0, 2, 2, 2, 2, 2, true, false, -1);
        assertArrayEquals(new int[] { 0xFF000003, 0xFF000002, 0xFF000007, 0xFF000006 }, pixels(cropped));
        Image turned = GameUtil.transformImage(strip, 1, 0, 2, 2, 2, 2, 1, true, false, -1);
        assertArrayEquals(new int[] { 0xFF000007, 0xFF000006, 0xFF000003, 0xFF000002 }, pixels(turned));
        Image scaled = GameUtil.scaleImage(cell, 16, 8);
        assertEquals(16, scaled.getWidth());
        assertEquals(8, scaled.getHeight());
        assertEquals(0x2A4A7A, pixels(scaled)[5] & 0xFFFFFF);
        // An alpha level of 128 sets the top byte to 0x80.
        assertEquals(0x80, pixels(GameUtil.applyAlphaLevel(cell, 128))[0] >>> 24);
    }

    @Test
    public void pixelsAndColoursMixTowardTheFirst() {
        // At 128, 0x00 mixed toward 0xFF gives 0x7F, but 0xFF mixed toward 0x00 gives 0x80.
        // Rounding lands nearer the first value.
        assertEquals(0xFF7F0000, GameUtil.mixPixels(0xFF000000, 0xFFFF0000, 128, false, false));
        assertEquals(0xFF800000, GameUtil.mixPixels(0xFFFF0000, 0xFF000000, 128, false, false));
        assertEquals(0x12345678, GameUtil.mixPixels(0x12345678, 0x7F000000, 0, false, true));
        assertEquals(0, GameUtil.mixPixels(0x00FF0000, 0x10000000, 128, true, false));
        assertEquals(0xFF7F7F7F, GameUtil.mixColors(0xFF000000, 0xFFFFFFFF, 128, false, false));
        assertEquals(0xFFFF0000, GameUtil.mixColors(0x00000000, 0xFFFF0000, 128, true, true) | 0xFF000000);
    }

    @Test
    public void tablesGiveSinesAndRotatePoints() {
        GameUtil.initTables();
        // Indexes 720 and 2160 hold the peak and the trough, so the table has 8 steps per degree,
        // scaled by 32768.
        assertEquals(32768, GameUtil.sineTable[720]);
        assertEquals(-32768, GameUtil.sineTable[2160]);
        assertArrayEquals(new int[] { 15, 10 }, GameUtil.rotatePoint(10, 10, 0, 5));
        assertArrayEquals(new int[] { 10, 5 }, GameUtil.rotatePoint(10, 10, 450, 5));
        // These tables step by whole degrees and scale 1.0 to 65536.
        assertEquals(65536, DataStream.sinTable[90]);
        assertEquals(65536, DataStream.cosTable[0]);
        assertEquals(-65536, DataStream.cosTable[180]);
        // normalize wraps values into 0..359: 370 gives 10, and -10 gives 350.
        assertEquals(10, game.dataStream.normalize(0, 360, 370));
        assertEquals(350, game.dataStream.normalize(0, 360, -10));
    }

    @Test
    public void theStreamWritesAndReadsShortsBytesAndStrings() {
        DataStream stream = new DataStream(game, 64);
        TextCodec codec = new TextCodec(game, game.font);
        codec.stream = stream;
        stream.writeShort((short) -2);
        stream.writeBytes(null);
        codec.writeStrings(new String[] { "Ab", "\u0416" });
        codec.writeStrings(new String[0]);
        stream.position = 0;
        assertEquals(-2, stream.readShort());
        // A null byte array reads back as empty, and an empty string array reads back as null.
        assertEquals(0, stream.readBytes().length);
        assertArrayEquals(new String[] { "Ab", "\u0416" }, codec.readStringArray());
        assertEquals(null, codec.readStringArray());
        // resizeBytes pads with zeros when it grows an array.
        assertArrayEquals(new byte[] { 1, 2, 0 }, stream.resizeBytes(new byte[] { 1, 2 }, 3));
        assertEquals(1, stream.trimRows(new byte[5][], 1).length);
    }

    @Test
    public void theLoadingSpriteTurnsAboutItsCentre() {
        RotatedSprite sprite = game.loadingSprite;
        assertEquals(16, sprite.width);
        assertArrayEquals(new int[] { 0, 0xFFF0C040 }, sprite.palette);
        int[] upright = new int[64 * 64];
        sprite.rotate(upright, 64, 64, 0, 32, 32, 0, 0);
        int[] turned = new int[64 * 64];
        sprite.rotate(turned, 64, 64, 45, 32, 32, 0, 0);
        // The corner is 7 left of and 7 above the centre, and the tip is 10 above it. Turning by
        // 45 degrees carries the corner onto the tip.
        int corner = 25 * 64 + 25;
        int tip = 22 * 64 + 32;
        assertEquals(0xFFF0C040, upright[corner]);
        assertEquals(0, upright[tip]);
        assertEquals(0, turned[corner]);
        assertEquals(0xFFF0C040, turned[tip]);

        game.showLoadingScreen();
        try {
            game.reportProgress(0);
            game.reportProgress(1);
            game.reportProgress(-1);
            game.reportProgress(1);
            assertEquals(2, game.progress);
            assertEquals(0xF0C040, Host.pixel(Host.snapshot(), 120, 200));
        } finally {
            game.hideLoadingScreen();
        }
        assertNotEquals(0xF0C040, Host.pixel(Host.snapshot(), 120, 200));
    }

    @Test
    public void spriteHeadersWithThreeByteColoursAndAWindow() {
        byte[] data = { 0, 0, 0, 0, 0, 2, 1, 2, 3, 4, 5, 6, 0, 3, 0, 2, 0, 1, 0, 1, 1, 0, 0 };
        assertEquals(3, RotatedSprite.readField(data, (byte) 0));
        assertEquals(2, RotatedSprite.readField(data, (byte) 1));
        assertArrayEquals(new int[] { 0x010203, 0x040506 }, RotatedSprite.readPalette(data));
        assertArrayEquals(new byte[] { 1, 0, 1, 1, 0, 0 }, RotatedSprite.extractPixels(data, false, 0, 0, 0, 0));
        assertArrayEquals(new byte[] { 0, 1, 0, 0 }, RotatedSprite.extractPixels(data, true, 1, 0, 2, 2));
    }

    @Test
    public void oscillatorsWobbleNearTheirBaseAndMoveTheBackground() {
        Oscillator dot = new Oscillator(100, 0, 10, 20, 0, 0, 1, 0, 3, true);
        assertTrue(dot.x >= 100 && dot.x < 110 && dot.y >= 0 && dot.y < 20);
        Oscillator low = new Oscillator(100, 50, 10, 20, 0, 0, 1, 0, 3, true);
        assertTrue(low.y >= 50 && low.y < 70);
        int[] phases = new int[7];
        for (int i = 0; i < phases.length; i++) {
            dot.oscillate();
            phases[i] = dot.phase;
        }
        // The phase climbs to 3, falls to 0 and then climbs again.
        assertArrayEquals(new int[] { 1, 2, 3, 2, 1, 0, 1 }, phases);
        dot.move(5, 7);
        assertEquals(105, dot.baseX);
        dot.moveBack(5, 7);
        assertEquals(0, dot.baseY);
        Oscillator bounce = new Oscillator(0, 0, 0, 0, 0, 0, 1, 1, 6, false);
        for (int i = 0; i < phases.length; i++) {
            bounce.oscillate();
            phases[i] = bounce.phase;
        }
        assertArrayEquals(new int[] { 2, 3, 4, 3, 2, 1, 2 }, phases);

        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 8; i++) {
            Host.snapshot();
            seen.add(game.oscillators[0].x + "," + game.oscillators[0].y + "," + game.oscillators[0].phase);
        }
        // Running frames moves the background oscillators, so their state changes between
        // snapshots.
        assertTrue(seen.size() > 1);
    }

    @Test
    public void alphaFillsAndMirroredSprites() {
        Image canvas = Image.createImage(20, 20);
        Graphics g = canvas.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 20);
        GameScreen.fillAlphaRect(g, 2, 2, 5, 5, 0x000000, 0x80);
        // MicroEmulator's drawRGB replaces the pixel with the colour where a phone composites it
        assertEquals(0xFF000000, pixels(canvas)[3 * 20 + 3]);
        // The 5x5 fill covers columns and rows 2 to 6, so column 7 and row 7 stay white.
        assertEquals(0xFFFFFFFF, pixels(canvas)[3 * 20 + 7]);
        assertEquals(0xFFFFFFFF, pixels(canvas)[7 * 20 + 3]);
        Image pair = Image.createRGBImage(new int[] { 0xFF000001, 0xFF000002 }, 2, 1, false);
        assertArrayEquals(new int[] { 0xFF000002, 0xFF000001 }, pixels(GameScreen.loadSprite(pair, 99)));
        assertEquals(3, GameScreen.loadSprite(pair, 7).getWidth());
    }

    @Test
    public void deviceTextIsMeasuredAnchoredAndShadowed() {
        TextRenderer text = TextRenderer.create();
        int a = text.getCharWidth('a');
        // charSpacing 1 is added to the font's own char width.
        assertEquals(text.font.charWidth('a') + 1, a);
        assertEquals(0, text.getCharWidth('\n'));
        assertEquals(3 * a, text.measureString("aaa"));
        assertEquals(2 * a, text.measureStringRange("baab", 1, 2));
        Image image = Image.createImage(100, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 40);
        // A non-negative outline color turns the shadow on.
        text.outlineColor = 0xFF0000;
        text.drawString(g, "MMMM", 50, 10, TextRenderer.ANCHOR_HCENTER);
        int width = text.measureString("MMMM");
        int left = 100;
        int right = 0;
        boolean shadow = false;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 40; y++) {
                int pixel = Host.pixel(image, x, y);
                if (pixel == 0x29559C) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
                shadow |= pixel == 0xFF0000;
            }
        }
        // The text spans the measured width centred on x 50. Each char's spacing is blank, so lit
        // pixels stay left of the right edge.
        assertTrue(left >= 50 - width / 2 && right < 50 + width / 2);
        assertTrue(shadow);
    }

    @Test
    public void madeRenderersDrawInTheirColourWithTheirShadow() {
        // Empty color codes keep the given green fill instead of switching to white.
        TextRenderer[] made = { TextRenderer.createWithCaption(0x00FF00, 0xFF0000, 0, "", "caption"),
                TextRenderer.createWithColorCode(0x00FF00, 0xFF0000, 0, "") };
        for (TextRenderer text : made) {
            Image image = Image.createImage(30, 30);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 30, 30);
            // Anchor 0 is ANCHOR_NONE, so no offset is applied.
            text.drawString(g, "M", 5, 5, 0);
            Set<Integer> colours = new HashSet<Integer>();
            for (int i = 0; i < 30 * 30; i++) {
                colours.add(Host.pixel(image, i % 30, i / 30));
            }
            assertTrue(colours.contains(0x00FF00) && colours.contains(0xFF0000));
        }
    }
}
