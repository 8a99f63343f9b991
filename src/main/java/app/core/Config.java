package app.core;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: it holds the state the other classes read, loads the resources, runs the loop
 * that repaints and activates, answers keys and taps, and runs the menu commands. A second,
 * unstarted instance serves GameStarter as its data layer (line 0 of /glomo.cfg).
 */
public class Config extends GameScreen implements Runnable {

    static byte midIndex;
    /** reciprocals[n] is 65536 / n. */
    static int[] reciprocals = new int[1024];
    static int selectedItem;
    static final int stateSize = 10;
    static byte savedByte;
    static byte savedLevel;
    static final byte maxSavedLevel = 1;
    static int savedNumber;

    static {
        for (int n = 1; n < reciprocals.length; n++) {
            reciprocals[n] = 65536 / n;
        }
    }

    private static final Random random = new Random();

    // pointer state shared by the static tests below
    static int pointerX;
    static int pointerY;
    static boolean pointerDown;
    static boolean clicked;

    // indexes into texts[1], the words resource
    static final int WORD_TITLE = 0, WORD_ALL = 2, WORD_ASK_SEND = 3, WORD_SOUND_ON = 5,
            WORD_SOUND_OFF = 9, WORD_SENT = 10, WORD_NOT_SENT = 11, WORD_NO_PHONE_BOOK = 12,
            WORD_EMPTY_PHONE_BOOK = 13;
    static final int MAX_ITEMS = 126;

    boolean active;
    Hashtable cache = new Hashtable();
    DataStream renderer;
    DataStream dataStream;
    TextCodec codec;
    TextRenderer textRenderer;
    BitmapFont font;
    BitmapFont highlightFont;
    Image[] images = new Image[24];
    Image logo;
    Image footerImage;
    RotatedSprite loadingSprite;
    Oscillator[] oscillators;
    MenuView menu;

    short screenWidth;
    short screenHeight;
    int screenSize;
    short headerHeight;
    int[] footerHeights;
    short cellWidth;
    short cellHeight;
    boolean simpleGraphics;
    int defaultStyle = 0;

    byte[][][] texts = new byte[20 + MAX_ITEMS + 1][][];
    String[][] menuData;
    int menuDepth;
    String[] titles = new String[4];
    short[] menuIds = new short[4];
    String currentTitle = "";
    short savedScrollRow;
    short parentScrollRow;
    boolean menuChanged;
    boolean specialMode;
    String statusText = "";
    String popupText = "";
    int popupState;
    int pendingAction;
    Object pendingScreen;
    long loadStartTime;
    long loadEndTime;

    boolean menuActive;
    boolean loadingShown;
    int screenMode;
    int progress;
    String[] phoneNumbers;
    GameStarter starter;
    private final PropertyStore entries = new PropertyStore();

    /** Cheap: the work is done by start(), so GameStarter can hold one as its data layer. */
    public Config() {
    }

    /**
     * Loads state, tables, fonts, texts, menu data, images and sound, builds the menu, shows this
     * canvas and runs the loop.
     */
    public void start() {
        Oscillator.random = this;
        GameUtil.loadState();
        GameUtil.initTables();
        renderer = dataStream = new DataStream(this, 4096);
        font = BitmapFont.createDefault();
        highlightFont = BitmapFont.createWithSuffix(0, 0, 0, "1");
        font.refreshLineHeight();
        highlightFont.refreshLineHeight();
        codec = new TextCodec(this, font);
        codec.stream = dataStream;
        textRenderer = TextRenderer.createWithColorCode(0, 0, 0, "2");
        texts[1] = codec.trimNewlinesAll(codec.splitLines(codec.packText("/words.txt", ' ')));
        titles[0] = currentTitle = word(WORD_TITLE);
        loadMenuData();
        loadImages();
        loadingSprite = new RotatedSprite(this, "/loading.spr", 1, true);
        oscillators = new Oscillator[5];
        for (int i = 0; i < oscillators.length; i++) {
            oscillators[i] = new Oscillator(0, 0, screenWidth, screenHeight, 0, 0, 1, i, 6, true);
        }
        starter = new GameStarter(NET_Lizard.instance);
        specialMode = GameStarter.hasStoredCode();
        SoundManager.initialize();
        if (GameUtil.enabled) {
            SoundManager.playMidi(0);
        }
        menu = new MenuView(this);
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        active = true;
        new Thread(this).start();
    }

    public void run() {
        while (active) {
            if (menuChanged) {
                menu = new MenuView(this);
                menuChanged = false;
            }
            if (pendingAction == 1) {
                activateCursor();
                pendingAction = 0;
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Runs the cursor item; a command that opened nothing leaves the menu where it was. */
    final void activateCursor() {
        if ("open_my_interface_select".equals(menu.activate())) {
            menuDepth--;
            menuChanged = false;
        }
    }

    private final String word(int index) {
        return codec.decode(texts[1][index]);
    }

    private final void loadMenuData() {
        menuData = GameUtil.instance.splitFields("/menu.txt", ';');
    }

    private final Image image(String name) {
        Image image = (Image) cache.get(name);
        if (image == null) {
            try {
                image = GameUtil.loadImage(name);
                cache.put(name, image);
            } catch (Exception e) {
                image = null;
            }
        }
        return image;
    }

    private final void loadImages() {
        int[] used = { 0, 1, 2, 3, 13, 21, 22, 23 };
        for (int i = 0; i < used.length; i++) {
            images[used[i]] = image("/" + used[i] + ".png");
        }
        logo = image("/logo.png");
        footerImage = image("/footer.png");
        simpleGraphics = images[21] == null || images[22] == null || images[23] == null;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        screenSize = screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : 3;
        headerHeight = (short) images[13].getHeight();
        footerHeights = new int[] { footerImage.getHeight(), footerImage.getHeight(), footerImage.getHeight() };
    }

    // ---- what MenuView calls ----

    final void setMenuActive(boolean menuActive) {
        this.menuActive = menuActive;
    }

    final void setLoading(boolean loading) {
        loadingShown = loading;
    }

    /** True when the screen changes, so the loading screen covers the build. */
    final boolean beginTransition(int screen) {
        return screenMode != screen;
    }

    final void endTransition(boolean repaintNow) {
        if (repaintNow) {
            repaint();
        }
    }

    final void setScreenMode(int screenMode) {
        this.screenMode = screenMode;
    }

    final void showLoadingScreen() {
        progress = 0;
        setLoading(true);
        repaint();
    }

    final void hideLoadingScreen() {
        setLoading(false);
    }

    final void freeMemory() {
        System.gc();
    }

    /** Cells come from images[0]; captions from the labels of the current menu data. */
    final void prepareMenuResources() {
        cellWidth = (short) images[0].getWidth();
        cellHeight = (short) images[0].getHeight();
        for (int row = 1; row < menuData.length && row <= MAX_ITEMS + 1; row++) {
            if (menuData[row].length >= 2) {
                texts[20 + row - 1] = codec.trimNewlinesAll(codec.splitLines(codec.encodeBytes(menuData[row][1])));
            }
        }
    }

    final int basePadding() {
        return 3;
    }

    final int scrollbarWidth() {
        return simpleGraphics ? 6 : images[23].getWidth();
    }

    /** An item is offered when its row of the menu data has a command. */
    final boolean isItemUnlocked(int item, boolean flag) {
        return item < menuData.length && menuData[item].length >= 1 && menuData[item][0].length() > 0;
    }

    /** A number key past the last item. */
    final void onExtraSelected() {
        SoundManager.vibrateAlert();
    }

    final byte[] resolveText(byte[] text) {
        return codec.trimNewlines(text);
    }

    final void drawBackground(int mode, Graphics g, boolean full) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x1E3250);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x6080B0);
        for (int i = 0; i < oscillators.length; i++) {
            Oscillator dot = oscillators[i];
            dot.oscillate();
            g.fillArc(dot.x, dot.y, dot.phase + 2, dot.phase + 2, 0, 360);
        }
    }

    final void drawTitle(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int x = 0; x < screenWidth; x += images[13].getWidth()) {
            g.drawImage(images[13], x, 0, Graphics.TOP | Graphics.LEFT);
        }
        textRenderer.drawString(g, currentTitle.replace('#', ' '), screenWidth >> 1, headerHeight >> 1,
                TextRenderer.ANCHOR_HCENTER | TextRenderer.ANCHOR_VCENTER);
    }

    final void drawSoftkeys(Graphics g, byte[] left, byte[] right) {
        int footerHeight = footerImage.getHeight();
        int y = screenHeight - footerHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(footerImage, 0, y, Graphics.TOP | Graphics.LEFT);
        int textY = y + (footerHeight >> 1);
        renderer.drawText(g, font, left, basePadding(), textY, BitmapFont.ANCHOR_VCENTER);
        renderer.drawText(g, font, right, screenWidth - basePadding(), textY, BitmapFont.ANCHOR_VCENTER | BitmapFont.ANCHOR_RIGHT);
    }

    /**
     * The track runs from y for height pixels, the thumb of thumbHeight at y + thumbPos; the arrow
     * images sit above and below it.
     */
    final void drawScrollbar(boolean visible, short x, short y, short height, short thumbPos, Graphics g, int thumbHeight) {
        if (!visible) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (simpleGraphics) {
            g.setColor(0x405070);
            g.fillRect(x, y, scrollbarWidth(), height);
            g.setColor(0xC0D0F0);
            g.fillRect(x, y + thumbPos, scrollbarWidth(), thumbHeight);
        } else {
            g.drawImage(images[21], x, y - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(images[23], x, y + thumbPos, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[22], x, y + height + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- painting ----

    public synchronized void paint(Graphics g) {
        dataStream.graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        MenuView view = menu;
        if (view == null || loadingShown) {
            paintLoading(g);
        } else {
            view.paint(g);
            clicked = false;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        String line = statusText.length() > 0 ? statusText : popupState > 0 ? popupText : "";
        textRenderer.drawString(g, line, screenWidth >> 1, screenHeight >> 1,
                TextRenderer.ANCHOR_HCENTER | TextRenderer.ANCHOR_VCENTER);
    }

    /** The loading sprite turning, and the progress count under it. */
    private final void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int size = 64;
        int[] pixels = new int[size * size];
        int angle = (int) (System.currentTimeMillis() / 10 % 360);
        loadingSprite.rotate(pixels, size, size, angle, size >> 1, size >> 1, 0, 0);
        g.drawRGB(pixels, 0, size, (screenWidth - size) >> 1, (screenHeight - size) >> 1, size, size, true);
        textRenderer.drawString(g, String.valueOf(progress), screenWidth >> 1, (screenHeight + size) >> 1,
                TextRenderer.ANCHOR_HCENTER);
    }

    /** 0 starts a count, a positive tick adds to it, -1 (the list is open) leaves it. */
    final void reportProgress(int tick) {
        if (tick == 0) {
            progress = 0;
        } else if (tick > 0) {
            progress += tick;
        }
        repaint();
    }

    // ---- keys and pointer ----

    protected void keyPressed(int keyCode) {
        MenuView view = menu;
        if (view == null || pendingAction != 0 || menuChanged) {
            return;
        }
        if (statusText.length() > 0) {
            statusText = "";
            return;
        }
        if (popupState > 0) {
            if (keyCode == KEY_GAME_A) {
                closePopup(true);
            } else if (keyCode == KEY_GAME_B) {
                closePopup(false);
            }
            return;
        }
        switch (keyCode) {
            case KEY_LEFT:
                view.moveUp();
                break;
            case KEY_RIGHT:
                view.moveDown();
                break;
            case KEY_UP:
                view.pageUp();
                break;
            case KEY_DOWN:
                view.pageDown();
                break;
            case KEY_FIRE:
            case KEY_GAME_A:
                pendingAction = 1;
                break;
            case KEY_GAME_B:
                goBack();
                break;
            default:
                if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
                    view.selectItem((short) (keyCode - KEY_NUM1));
                }
        }
    }

    protected synchronized void pointerPressed(int x, int y) {
        pointerDragged(x, y);
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = false;
        clicked = true;
    }

    /** The pointer, held down or just released, lies in the rectangle cut by the clip. */
    static final boolean isPointerInside(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (!pointerDown && !clicked) {
            return false;
        }
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + clipWidth);
        int bottom = Math.min(y + height, clipY + clipHeight);
        return pointerX >= left && pointerX < right && pointerY >= top && pointerY < bottom;
    }

    /** A release in the rectangle cut by the clip; the click is consumed when read. */
    static final boolean isPointerClicked(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (clicked && !pointerDown && isPointerInside(x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
            clicked = false;
            return true;
        }
        return false;
    }

    // ---- commands ----

    /** One level back, or quits at the top. */
    final void goBack() {
        if (menuDepth > 0) {
            menuDepth--;
            if (menuDepth == 0) {
                loadMenuData();
            }
            currentTitle = titles[menuDepth];
            savedScrollRow = parentScrollRow;
            menuChanged = true;
        } else {
            active = false;
            NET_Lizard.quit();
        }
    }

    /**
     * Shows the rows as the level just entered. Row 1, the registration slot of the top menu, is
     * left without a command, so the labels take rows 2 on.
     */
    private final boolean openLevel(String command, String[] labels) {
        int count = Math.min(labels.length, MAX_ITEMS - 1);
        String[][] rows = new String[count + 2][];
        rows[0] = new String[] { String.valueOf(count + 1) };
        rows[1] = new String[] { "" };
        for (int i = 0; i < count; i++) {
            rows[i + 2] = new String[] { command, labels[i] };
        }
        menuData = rows;
        parentScrollRow = savedScrollRow;
        savedScrollRow = 0;
        menuChanged = true;
        return true;
    }

    /** True when the command opened a level. */
    final boolean runCommand(String command) {
        if ("sound".equals(command)) {
            GameUtil.enabled = !GameUtil.enabled;
            GameUtil.needsSave = true;
            GameUtil.saveState();
            if (GameUtil.enabled) {
                SoundManager.playMidi(0);
            } else {
                SoundManager.stopAll();
            }
            statusText = word(GameUtil.enabled ? WORD_SOUND_ON : WORD_SOUND_OFF);
        } else if ("friends".equals(command)) {
            return openPhoneBook();
        } else if ("all".equals(command)) {
            MultipartSmsSender.sendSmsToAll(invitation(), phoneNumbers, false);
            boolean sent = true;
            for (int i = 0; i < MultipartSmsSender.results.length; i++) {
                sent &= MultipartSmsSender.results[i];
            }
            statusText = word(sent ? WORD_SENT : WORD_NOT_SENT);
        } else if ("invite".equals(command)) {
            MultipartSmsSender.sendSms(invitation(), phoneNumbers[menuIds[menuDepth] - 3], false);
            statusText = word(MultipartSmsSender.sent ? WORD_SENT : WORD_NOT_SENT);
        } else if ("region".equals(command)) {
            if (starter.selectItem(menuIds[menuDepth] - 2)) {
                askToSend();
            }
        } else if ("exit".equals(command)) {
            active = false;
            NET_Lizard.quit();
        }
        return false;
    }

    private final String invitation() {
        return GameUtil.instance.readTextSpaced("/invite.txt");
    }

    /** The phone book as the next level: "all" first, then a row a number. */
    private final boolean openPhoneBook() {
        showLoadingScreen();
        ContactLoader loader = new ContactLoader(this);
        String[] contacts = loader.loadContacts();
        hideLoadingScreen();
        if (contacts == null || loader.count == 0) {
            statusText = word(contacts == null ? WORD_NO_PHONE_BOOK : WORD_EMPTY_PHONE_BOOK);
            return false;
        }
        int count = Math.min(loader.count, MAX_ITEMS - 2);
        phoneNumbers = new String[count];
        String[] labels = new String[count + 1];
        labels[0] = word(WORD_ALL);
        for (int i = 0; i < count; i++) {
            phoneNumbers[i] = loader.phones[i];
            labels[i + 1] = loader.nameLabels[i] + "#" + loader.phones[i];
        }
        openLevel("all", labels);
        for (int i = 3; i < menuData.length; i++) {
            menuData[i][0] = "invite";
        }
        return true;
    }

    /**
     * Registration, item 0 at the top: a stored region goes straight to the question, else the
     * regions of /glomo.cfg open as the next level.
     */
    final void runSpecialAction() {
        if (starter.isCurrentSelected()) {
            askToSend();
            return;
        }
        String[] lines = GameStarter.acquireConfig();
        String[] names = new String[GameStarter.progress.entryCount(lines)];
        for (int i = 0; i < names.length; i++) {
            names[i] = GameStarter.progress.selectEntry(lines, GameUtil.toEntryKey(i)).getString("name");
        }
        GameStarter.releaseConfig();
        savedScrollRow = menu.scrollRow;
        menuDepth++;
        titles[menuDepth] = currentTitle = menuData[1][1];
        openLevel("region", names);
    }

    private final void askToSend() {
        popupText = word(WORD_ASK_SEND);
        popupState = 1;
    }

    /** Confirming sends the code to the region's number; either way the menu returns to the top. */
    final void closePopup(boolean confirmed) {
        popupState = 0;
        popupText = "";
        if (confirmed) {
            boolean sent;
            try {
                String code = TextUtils.buildCode(Integer.parseInt(GameStarter.dataLayer.getIdNumber()),
                        GameStarter.progress.getString("prefix"), 0);
                sent = SmsSender.send(GameStarter.progress.getString("number"), code);
            } catch (Exception e) {
                sent = false;
            }
            statusText = word(sent ? WORD_SENT : WORD_NOT_SENT);
        }
        while (menuDepth > 0) {
            goBack();
        }
    }

    // ---- data layer for GameStarter: line 0 of /glomo.cfg ----

    final void setMidlet(MIDlet midlet) {
        entries.setMidlet(midlet);
    }

    /** version;data;id number;class code;id digits;score digits */
    final void loadEntries(String[] lines) {
        entries.putAll(new String[] { "version", "data", "idNumber", "classCode", "idDigits", "scoreDigits" },
                TextUtils.split(";", lines[0]));
    }

    final String getData() {
        return entries.getString("data");
    }

    final String getIdNumber() {
        return entries.getString("idNumber");
    }

    final String getClassCode() {
        return entries.getString("classCode");
    }

    final String getIdDigits() {
        return entries.getString("idDigits");
    }

    final String getScoreDigits() {
        return entries.getString("scoreDigits");
    }

    // ---- numbers ----

    /** A value in 0..|n|-1; 0 for n = 0. */
    static final int nextInt(int n) {
        return n == 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /** The low 16 bits of n, big-endian. */
    static final byte[] intToBytes(int n) {
        return new byte[] { (byte) (n >> 8), (byte) n };
    }

    static final int bytesToInt(byte high, byte low) {
        return (high & 0xFF) << 8 | low & 0xFF;
    }
}
