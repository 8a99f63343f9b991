package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The grid menu of the started MIDlet: what it shows and how keys, taps and pauses move it. */
public class MenuTest {
    Config game;

    @Before
    public void start() throws Exception {
        game = Host.start(true, "memory");
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void showsTheGridWithTitleCaptionsSoftkeysAndAnAnimatedCursor() {
        assertEquals(Arrays.asList("Register", "Sound", "Invite#friends", "Exit"), Host.labels());
        assertEquals("Menu", game.currentTitle);
        assertEquals(3, game.menu.columns);
        Image screen = Host.snapshot();
        MenuView menu = game.menu;
        int top = menu.topMargin + menu.gapY + menu.scrollPx;
        int left = menu.leftMargin + menu.gapX;
        int pitch = menu.itemWidth + menu.gapX;
        assertEquals(0x102040, Host.pixel(screen, 5, 5)); // header
        assertEquals(0xF0C040, Host.pixel(screen, left + 2, top + 2)); // cursor cell
        assertEquals(0xE06040, Host.pixel(screen, left + 32, top + 32)); // registration icon
        assertEquals(0x2A4A7A, Host.pixel(screen, left + pitch + 2, top + 2)); // plain cell
        assertEquals(0x409050, Host.pixel(screen, 120, 370)); // logo
        int caption = 0;
        for (int x = left + pitch; x < left + pitch + 64; x++) {
            caption += Host.pixel(screen, x, top + 32 - 4) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("caption glyphs in the Sound cell", caption > 10);
        int softkeys = 0;
        for (int x = 0; x < 240; x++) {
            softkeys += Host.pixel(screen, x, 400 - 14) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("soft key words", softkeys > 20);
        Set<Integer> frames = new HashSet<Integer>();
        for (int i = 0; i < 12; i++) {
            Host.snapshot();
            frames.add(Integer.valueOf(game.menu.itemAnim[0]));
        }
        assertTrue("cursor frames " + frames, frames.size() > 1);
    }

    @Test
    public void arrowKeysStepWrapAndMoveByRows() throws Exception {
        Host.press(GameScreen.KEY_RIGHT);
        assertEquals(1, game.menu.cursor);
        Host.press(GameScreen.KEY_LEFT, GameScreen.KEY_LEFT);
        assertEquals(3, game.menu.cursor);
        Host.press(GameScreen.KEY_RIGHT);
        assertEquals(0, game.menu.cursor);
        Host.press(GameScreen.KEY_DOWN);
        assertEquals(3, game.menu.cursor);
        Host.press(GameScreen.KEY_DOWN);
        assertEquals(0, game.menu.cursor);
        Host.press(GameScreen.KEY_RIGHT, GameScreen.KEY_RIGHT, GameScreen.KEY_UP);
        assertEquals(3, game.menu.cursor);
    }

    @Test
    public void numberKeysPickAnItemAndPastTheLastOneVibrate() throws Exception {
        Host.press(Canvas.KEY_NUM3);
        assertEquals(2, game.menu.cursor);
        long before = SoundManager.nextVibrateTime;
        Thread.sleep(150);
        Host.press(Canvas.KEY_NUM9);
        assertEquals(2, game.menu.cursor);
        assertTrue(SoundManager.nextVibrateTime > before);
    }

    @Test
    public void aTapMovesTheCursorToTheCellAndOpensIt() throws Exception {
        Host.tap(1);
        assertEquals(1, game.menu.cursor);
        assertEquals(GameUtil.enabled ? "Sound on" : "Sound off", game.statusText);
        Host.press(GameScreen.KEY_FIRE);
        assertEquals("", game.statusText);
    }

    @Test
    public void pauseAndResumeKeepTheMenuWhereItWas() throws Exception {
        Host.press(GameScreen.KEY_RIGHT, GameScreen.KEY_RIGHT);
        MenuView menu = game.menu;
        NET_Lizard.instance.pauseApp();
        NET_Lizard.instance.startApp();
        Thread.sleep(200);
        assertSame(game, NET_Lizard.game);
        assertSame(menu, game.menu);
        assertEquals(2, game.menu.cursor);
        assertTrue(game.active);
    }

    @Test
    public void theRightSoftKeyAtTheTopQuits() throws Exception {
        Host.press(GameScreen.KEY_GAME_B);
        assertNull(NET_Lizard.game);
        assertNull(NET_Lizard.instance);
        assertFalse(game.active);
    }

    @Test
    public void wrappedTextDrawsUpToItsLastCharacter() {
        Image whole = TextTest.blank();
        game.font.drawString(whole.getGraphics(), "AB", 20, 10, 0);
        Image wrapped = TextTest.blank();
        game.menu.drawWrappedText(wrapped.getGraphics(), game.font, "AB", 0, 80, 0, 20, 10, false);
        assertArrayEquals(TextTest.span(whole, 0xFFFFFF), TextTest.span(wrapped, 0xFFFFFF));
    }
}
