package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu commands of the started MIDlet: sound, friends by SMS, back and exit. */
public class CommandsTest {
    static final String INVITE = "Hi! I play a great game on my phone. Get it too and let us play together.";
    Config game;

    @Before
    public void start() throws Exception {
        // Each test gets its own new home directory under Host.DIR.
        System.setProperty("user.home", new File(Host.DIR, "home-" + System.nanoTime()).getAbsolutePath());
        Host.DIR.mkdirs();
        // Fields are separated by ';'. The contact without a number never appears in the friends
        // list.
        Host.writeFile(Host.CONTACTS, "Anna Petrova;Anna;+79001110001;+79001110002\nBoris;;+79002220001\nNo Number;Nemo\n");
        System.setProperty("pim.contacts.file", Host.CONTACTS.getPath());
        // Deleting the outbox makes Host.outbox() list only the messages sent in this test.
        Host.OUTBOX.delete();
        game = Host.start(true, "file");
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void soundTogglesTheMusicAndTheNextStartKeepsIt() throws Exception {
        boolean was = GameUtil.enabled;
        Host.choose("Sound");
        assertEquals(!was, GameUtil.enabled);
        assertEquals(was ? "Sound off" : "Sound on", game.statusText);
        assertEquals(!was, SoundManager.isPlaying());
        RecordStore store = RecordStore.openRecordStore("b22", false);
        // Byte 1 of record 1 holds the sound flag: 1 for on, 0 for off.
        assertEquals(was ? 0 : 1, store.getRecord(1)[1]);
        store.closeRecordStore();
        assertEquals(0, game.menuDepth);

        stop();
        GameUtil.needsLoad = true; // a new VM reads the store again
        GameUtil.enabled = was;
        // The restart reads the flag back from the store, which undoes the reset of enabled above.
        game = Host.start(true, "file");
        assertEquals(!was, GameUtil.enabled);
    }

    @Test
    public void friendsListsEachNumberAndInvitesTheChosenOne() throws Exception {
        Host.choose("Invite#friends");
        assertEquals(1, game.menuDepth);
        assertEquals("Invite#friends", game.currentTitle);
        assertEquals(Arrays.asList("All", "Anna Petrova#+79001110001", "Anna Petrova#+79001110002", "Boris#+79002220001"),
                Host.labels());
        Host.choose("Anna Petrova#+79001110002");
        assertEquals(Arrays.asList("sms://+79001110002\t" + INVITE), Host.outbox());
        assertEquals("Sent", game.statusText);
        assertEquals(1, game.menuDepth);

        Host.press(GameScreen.KEY_FIRE); // clears the status line
        Host.choose("All");
        List<String> sent = Host.outbox();
        // The outbox still holds the first invite, so All adds three messages at indexes 1 to 3.
        assertEquals(4, sent.size());
        assertEquals("sms://+79001110001\t" + INVITE, sent.get(1));
        assertEquals("sms://+79002220001\t" + INVITE, sent.get(3));
        assertEquals("Sent", game.statusText);
    }

    @Test
    public void aLongPhoneBookScrollsWithItsScrollbar() throws Exception {
        StringBuffer book = new StringBuffer();
        for (int i = 10; i < 30; i++) {
            // Twenty contacts plus All make the 21 rows, which is more than one page holds.
            book.append("Friend ").append(i).append(";;+790000000").append(i).append('\n');
        }
        Host.writeFile(Host.CONTACTS, book.toString());
        Host.choose("Invite#friends");
        assertEquals(21, Host.labels().size());
        assertTrue(game.menu.pageCount > game.menu.pageRows);
        assertEquals(0xC0D0F0, Host.pixel(Host.snapshot(), 235, 33)); // arrow up
        assertEquals(0x80A0E0, Host.pixel(Host.snapshot(), 235, 45)); // thumb at the top
        for (int i = 0; i < 6; i++) {
            Host.press(GameScreen.KEY_DOWN);
        }
        assertEquals(18, game.menu.cursor);
        assertTrue(game.menu.scrollRow > 0);
        for (int i = 0; i < 20; i++) {
            Host.snapshot();
        }
        assertEquals(0x1E3250, Host.pixel(Host.snapshot(), 235, 45) & 0xFFFFFF);
    }

    @Test
    public void withoutAnSmsServiceTheInvitationIsNotSent() throws Exception {
        // Without the outbox property, both a single invite and All report a failure.
        System.clearProperty("wma.outbox.file");
        Host.choose("Invite#friends");
        Host.choose("Boris#+79002220001");
        assertEquals("Not sent", game.statusText);
        Host.press(GameScreen.KEY_FIRE);
        Host.choose("All");
        assertEquals("Not sent", game.statusText);
    }

    @Test
    public void backReturnsToTheTopWithItsTitleAndExitQuits() throws Exception {
        Host.choose("Invite#friends");
        Host.press(GameScreen.KEY_GAME_B);
        assertEquals(0, game.menuDepth);
        assertEquals("Menu", game.currentTitle);
        assertEquals(Arrays.asList("Register", "Sound", "Invite#friends", "Exit"), Host.labels());
        Host.choose("Exit");
        assertNull(NET_Lizard.game);
        assertFalse(game.active);
    }

    @Test
    public void aRefusedOrEmptyPhoneBookIsReportedAtTheTop() throws Exception {
        System.clearProperty("pim.contacts.file");
        Host.choose("Invite#friends");
        assertEquals("The phone book can not be read", game.statusText);
        assertEquals(0, game.menuDepth);
        assertEquals(Arrays.asList("Register", "Sound", "Invite#friends", "Exit"), Host.labels());

        Host.writeFile(Host.CONTACTS, "No Number;Nemo\n");
        System.setProperty("pim.contacts.file", Host.CONTACTS.getPath());
        Host.press(GameScreen.KEY_FIRE);
        Host.choose("Invite#friends");
        assertEquals("The phone book is empty", game.statusText);
        assertEquals(0, game.menuDepth);
    }

    @Test
    public void anUnknownCommandLeavesTheMenuWhereItWas() throws Exception {
        // Row 2 of menuData is the Sound entry, so choosing Sound now runs an unknown command.
        game.menuData[2][0] = "unknown";
        MenuView menu = game.menu;
        Host.choose("Sound");
        assertEquals(0, game.menuDepth);
        assertEquals("", game.statusText);
        assertTrue(menu == game.menu);
    }

    @Test
    public void aLongTextGoesOutInNumberedParts() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            text.append((char) ('a' + i % 26));
        }
        // The 400 chars go out as 193, 193 and 14, each behind an 'i/n>' part marker.
        MultipartSmsSender.sendSms(text.toString(), "+1", false);
        List<String> parts = Host.outbox();
        assertEquals(3, parts.size());
        assertEquals("sms://+1\t1/3>" + text.substring(0, 193), parts.get(0));
        assertEquals("sms://+1\t2/3>" + text.substring(193, 386), parts.get(1));
        assertEquals("sms://+1\t3/3>" + text.substring(386), parts.get(2));
        assertTrue(MultipartSmsSender.sent);
    }

    @Test
    public void aContactWithOnlyAStructuredNameIsListedByIt() throws Exception {
        // Petrov|Ivan is a two-part name, and it is listed as 'Ivan Petrov'.
        Host.writeFile(Host.CONTACTS, "Petrov|Ivan;;+79004440001\n");
        Host.choose("Invite#friends");
        assertEquals(Arrays.asList("All", "Ivan Petrov#+79004440001"), Host.labels());
    }

    @Test
    public void theOtherLoaderNamesContactsAndGivesNullWhenRefused() throws Exception {
        Host.writeFile(Host.CONTACTS, "Petrov|Ivan;;+79004440001\nBoris;;+79002220001\n");
        String[] found = new ContactLoader2(game).loadContacts();
        assertEquals("Ivan Petrov: +79004440001", found[0]);
        assertEquals("Boris: +79002220001", found[1]);
        System.clearProperty("pim.contacts.file");
        // Without the contacts property, this loader gives null rather than an empty array.
        assertNull(new ContactLoader2(game).loadContacts());
    }
}
