package app.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the phone does, in MicroEmulator's headless host, and drives it.
 */
final class Host {
    static final File DIR = new File("target/host");
    static final File OUTBOX = new File(DIR, "outbox.txt");
    static final File CONTACTS = new File(DIR, "contacts.txt");
    static final File JAD = new File(DIR, "test.jad");

    static Config game;

    /** Starts with the registration properties of the JAD when jad is set; rms is memory or file. */
    static Config start(boolean jad, String rms) throws Exception {
        DIR.mkdirs();
        writeFile(JAD, "MIDlet-1: NET_Lizard,,app.core.NET_Lizard\nMIDlet-Name: NET_Lizard\n"
                + "MIDlet-Vendor: app.core\nMIDlet-Version: 1.0.0\nc_0_code: 1\nc_0_name: region\n");
        System.setProperty("wma.outbox.file", OUTBOX.getPath());
        List<String> args = new ArrayList<String>();
        String[] common = { "--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "400" };
        for (String arg : common) {
            args.add(arg);
        }
        if (jad) {
            args.add("--propertiesjad");
            args.add(JAD.getPath());
        }
        args.add("app.core.NET_Lizard");
        Headless.main(args.toArray(new String[0]));
        long end = System.currentTimeMillis() + 20000;
        while ((NET_Lizard.game == null || NET_Lizard.game.menu == null || !NET_Lizard.game.active)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        game = NET_Lizard.game;
        waitIdle();
        return game;
    }

    /** Quits the MIDlet if it still runs, as the right soft key at the top does. */
    static void stop() {
        game.active = false;
        if (NET_Lizard.instance != null) {
            NET_Lizard.quit();
        }
    }

    /** Waits until the loop has run the pending activation and rebuilt the menu. */
    static void waitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while ((game.pendingAction != 0 || game.menuChanged) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            game.keyPressed(key);
            waitIdle();
        }
    }

    /** Press and release on the centre of the cell of slot, then a paint reads the tap. */
    static void tap(int slot) throws InterruptedException {
        MenuView menu = game.menu;
        int row = slot / menu.columns;
        int column = slot % menu.columns;
        int x = menu.leftMargin + menu.gapX + column * (menu.itemWidth + menu.gapX) + menu.itemWidth / 2;
        int y = menu.topMargin + menu.gapY + row * (menu.itemHeight + menu.gapY) - menu.scrollPos + menu.scrollPx
                + menu.itemHeight / 2;
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        snapshot();
        waitIdle();
    }

    /** What Config paints now, as pixels of a 240x400 image. */
    static Image snapshot() {
        Image image = Image.createImage(240, 400);
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The labels of the menu as shown, in slot order. */
    static List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (String label : game.menu.labels) {
            labels.add(label);
        }
        return labels;
    }

    /** Moves the cursor to the slot with that label and activates it. */
    static void choose(String label) throws InterruptedException {
        int slot = labels().indexOf(label);
        if (slot < 0) {
            throw new AssertionError(label + " is not in " + labels());
        }
        game.menu.moveCursor((short) slot, (short) game.menu.cursor);
        press(GameScreen.KEY_FIRE);
    }

    static List<String> outbox() throws IOException {
        List<String> lines = new ArrayList<String>();
        if (OUTBOX.exists()) {
            BufferedReader in = new BufferedReader(new FileReader(OUTBOX));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            in.close();
        }
        return lines;
    }

    static void writeFile(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    private Host() {
    }
}
