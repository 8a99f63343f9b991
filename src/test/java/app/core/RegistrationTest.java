package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Registration by SMS: the region list of /glomo.cfg, the question, the code sent. */
public class RegistrationTest {
    Config game;
    // a record store of its own for each test
    final File home = new File(Host.DIR, "home-" + System.nanoTime());

    void start(boolean jad) throws Exception {
        System.setProperty("user.home", home.getAbsolutePath());
        Host.OUTBOX.delete();
        game = Host.start(jad, "file");
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void theItemShowsOnlyWithTheJadProperties() throws Exception {
        start(false);
        assertFalse(game.specialMode);
        assertEquals(Arrays.asList("Sound", "Invite#friends", "Exit"), Host.labels());
        stop();
        start(true);
        assertTrue(game.specialMode);
        assertEquals("Register", Host.labels().get(0));
    }

    @Test
    public void aRegionIsChosenThenConfirmedAndItsCodeSentAndKeptForTheNextStart() throws Exception {
        start(true);
        Host.choose("Register");
        assertEquals(1, game.menuDepth);
        assertEquals(Arrays.asList("North", "South", "East"), Host.labels());
        Host.choose("South");
        assertEquals(1, game.popupState);
        assertEquals("Send the code by SMS?", game.popupText);
        assertEquals(1, RecordStorage.getSelectedId());

        Host.press(GameScreen.KEY_GAME_A);
        List<String> sent = Host.outbox();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("sms://2222\tSAB[0-9A-Z]{7}R"));
        assertEquals("Sent", game.statusText);
        assertEquals(0, game.popupState);
        assertEquals(0, game.menuDepth);

        stop();
        GameStarter.progress = new GameUtil(); // a new VM knows no region until it reads the store
        start(true);
        Host.choose("Register");
        assertEquals(0, game.menuDepth);
        assertEquals(1, game.popupState);
        Host.press(GameScreen.KEY_GAME_B);
        assertEquals(0, game.popupState);
        assertEquals("", game.statusText);
        assertTrue(Host.outbox().isEmpty()); // start() emptied it
    }

    @Test
    public void aBadIndexSelectsNoRegion() throws Exception {
        start(true);
        GameStarter starter = new GameStarter(NET_Lizard.instance);
        assertTrue(starter.selectItem(2));
        assertEquals("East", GameStarter.progress.getString("name"));
        assertFalse(starter.selectItem(-1));
        assertEquals(2, RecordStorage.getSelectedId());
        assertFalse(starter.selectItem(3));
        assertEquals(-1, RecordStorage.getSelectedId());
        assertEquals("-1", GameStarter.progress.getStateCode());
        assertFalse(starter.isCurrentSelected());
    }

    @Test
    public void theCodeTakesTheClassBranchFromVersionTwoAndTheIdBranchBelow() throws Exception {
        start(true);
        GameStarter starter = new GameStarter(NET_Lizard.instance);
        starter.isCurrentSelected(); // reads line 0 of /glomo.cfg
        assertEquals(2, GameStarter.getCachedInt());
        String middle = TextUtils.encodeText(TextUtils.toBase36(123456L * 10000 + 42 * 10 + 5, 7), 2);
        assertEquals("N" + "AB" + middle + "R", TextUtils.buildCode(12345, "N", 123456));

        Field version = GameStarter.class.getDeclaredField("cachedValue");
        version.setAccessible(true);
        version.set(null, "1");
        assertEquals("N" + middle + "R", TextUtils.buildCode(12345, "N", 123456));
        assertTrue(TextUtils.buildCode(12345, "N", 0).matches("N[0-9A-Z]{7}R"));
    }
}
