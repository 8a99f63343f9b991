package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Records, saved state, text and settings helpers, called with the MIDlet host started. */
public class DataTest {

    @BeforeClass
    public static void startHost() throws Exception {
        // The host is started once for the whole class with memory storage, so every test shares
        // its state.
        Host.start(false, "memory");
    }

    @Test
    public void recordsKeepTheirTypesAndAWrongTypeReadsTheDefault() {
        RecordStorage.setLevel(7);
        RecordStorage.setHighScore(123456789012L);
        RecordStorage.setPlayerName("Ann");
        assertEquals(7, RecordStorage.getLevel());
        assertEquals(123456789012L, RecordStorage.getHighScore());
        assertEquals("Ann", RecordStorage.getPlayerName());
        // Lives were never stored, so -1 comes back.
        assertEquals(-1, RecordStorage.getLives());
        assertEquals(RecordStorage.getSerial() + 1, RecordStorage.incrementSerial());
        // When the requested type does not match the stored record, the given default is returned,
        // here 9.
        assertEquals(Long.valueOf(9), RecordStorage.readRecord("generalInfo", 13, Long.valueOf(9)));
        assertTrue(RecordStorage.getLastModified() > 0);
    }

    @Test
    public void aBonusIsAddedOnceAndConsumedOnce() {
        GameStarter.dataLayer.loadEntries(new String[] { "2;R;12345;AB042;042;3" });
        // The result is the value times ten plus the count: 765 and 3 give 7653.
        assertEquals(7653, RecordStorage.addBonus(765, 3));
        assertEquals(4322, RecordStorage.addBonus(432, 2));
        // 98765 consumes the 765 bonus once; the second call gives 0.
        assertEquals(7653, RecordStorage.consumeBonus(98765));
        assertEquals(0, RecordStorage.consumeBonus(98765));
        assertEquals(4322, RecordStorage.consumeBonus(11432)); // found past the deleted record
    }

    @Test
    public void stateIsSavedOnlyWhenAskedAndTheLevelIsCappedOnLoad() {
        GameUtil.loadState();
        GameUtil.stage = 3;
        GameUtil.enabled = false;
        Config.savedNumber = 1234;
        Config.savedLevel = 5;
        GameUtil.needsSave = true;
        GameUtil.saveState();
        GameUtil.stage = 4;
        // The first save cleared needsSave, so this call writes nothing.
        GameUtil.saveState(); // not asked: the store keeps stage 3
        GameUtil.enabled = true;
        Config.savedNumber = 0;
        GameUtil.needsLoad = true;
        GameUtil.loadState();
        assertEquals(3, GameUtil.stage);
        assertFalse(GameUtil.enabled);
        assertEquals(1234, Config.savedNumber);
        // Level 5 is saved but loads as Config.maxSavedLevel.
        assertEquals(Config.maxSavedLevel, Config.savedLevel);
        // intToBytes and bytesToInt round-trip a value that fits in two bytes.
        assertEquals(1234, Config.bytesToInt(Config.intToBytes(1234)[0], Config.intToBytes(1234)[1]));
    }

    @Test
    public void textResourcesSplitIntoLinesAndFields() {
        GameUtil util = GameUtil.instance;
        String[][] menu = util.splitFields("/menu.txt", ';');
        // The first line of menu.txt is the item count, 4.
        assertArrayEquals(new String[] { "4" }, menu[0]);
        assertArrayEquals(new String[] { "friends", "Invite#friends" }, menu[3]);
        // With a null font and width 0, wrapText splits only at line breaks. A blank line is kept,
        // CR LF counts as one break, and empty text gives one empty line.
        assertArrayEquals(new String[] { "a", "", "b" }, util.wrapText("a\n\nb", null, 0, false, false));
        assertArrayEquals(new String[] { "ab", "cd" }, util.wrapText("ab\r\ncd", null, 0, false, false));
        assertArrayEquals(new String[] { "" }, util.wrapText("", null, 0, false, false));
        assertEquals("Ab c\u0410\u0430", util.readTextResource("/t-plain.txt", '\n'));
        assertEquals("Ab", util.readTextResource("/t-header.txt", '\n'));
        assertEquals("Ab\u0410", util.readTextResource("/t-utf16.txt", '\n'));
        assertNull(util.readTextResource("/missing.txt", '\n'));
    }

    @Test
    public void bytesAreDownloadedFromAnHttpServerAndARefusedAddressGivesNull() throws Exception {
        final byte[] body = new byte[2500];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            assertArrayEquals(body, GameUtil.downloadBytes("http://127.0.0.1:" + port + "/data"));
        } finally {
            server.stop(0);
        }
        // Binding port 0 and then closing the socket leaves a free port with nothing listening, so
        // the connection fails.
        ServerSocket socket = new ServerSocket(0);
        int closed = socket.getLocalPort();
        socket.close();
        assertNull(GameUtil.downloadBytes("http://127.0.0.1:" + closed + "/data"));
    }

    @Test
    public void textUtilsSplitFormatAndSum() {
        assertArrayEquals(new String[] { "a", "", "b" }, TextUtils.split(",", "a,,b"));
        assertArrayEquals(new String[] { "x", "y", "" }, TextUtils.split("ab", "xabyab"));
        // '%%' gives a literal percent sign, and '%' takes the next argument.
        assertEquals("%x", TextUtils.format("%%%", new String[] { "x" }));
        assertEquals("a1b2", TextUtils.format("a%b%", new String[] { "1", "2" }));
        assertEquals(0xC0, TextUtils.checksum("AB"));
        assertEquals(0, TextUtils.checksumRange("AB", 0, 1));
        assertEquals("ab", TextUtils.cutBefore("::", "ab::cd"));
        assertEquals("", TextUtils.cutBefore("a", "abc"));
    }

    @Test
    public void textUtilsCodesGoBothWays() {
        // Digits are written least significant first and padded: 37 is 1 + 1×36, which gives
        // '110'. Negative values give all zeros.
        assertEquals("110", TextUtils.toBase36(37, 3));
        assertEquals(37, TextUtils.fromBase36("110"));
        assertEquals(123456789L, TextUtils.fromBase36(TextUtils.toBase36(123456789L, 7)));
        assertEquals("000", TextUtils.toBase36(-5, 3));
        assertEquals("02CDAB", TextUtils.encodeText("02ABCD", 2));
        assertEquals("02ABCD", TextUtils.decodeText("02CDAB", 2));
        assertEquals("AB", TextUtils.encodeText("AB", 2));
        assertEquals("xyz", TextUtils.encodeText("xyz", 7));
        byte[] data = { 1, 2, 3, 4, 5, 6, 7 };
        byte[] scrambled = TextUtils.scramble(data, 0);
        assertFalse(java.util.Arrays.equals(data, scrambled));
        assertArrayEquals(data, TextUtils.unscramble(scrambled, 0));
        assertArrayEquals(new byte[3], TextUtils.scramble(new byte[] { 1, 2, 3 }, 9));
    }

    @Test
    public void propertiesHoldStringsNumbersAndFlags() {
        PropertyStore store = new PropertyStore();
        store.putString("name", "Ann");
        store.putInt("count", 42);
        store.putBoolean("on", true);
        store.putBoolean("off", false);
        store.putString("bad", "x1");
        assertEquals("Ann", store.getString("name"));
        assertEquals(42, store.getInt("count"));
        // A value that is not a number reads as 0, and a stored false counts as no value.
        assertEquals(0, store.getInt("bad"));
        assertTrue(store.hasValue("on"));
        assertFalse(store.hasValue("off"));
        // Keys beyond the end of the values get nothing, and the empty key is not stored.
        store.putAll(new String[] { "a", "", "c" }, new String[] { "1", "2" });
        assertEquals("1", store.getString("a"));
        assertNull(store.getString(""));
        assertNull(store.getString("c"));
    }
}
