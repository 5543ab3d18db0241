/*
 * Drives the game MIDlet in MicroEmulator, started headless in this JVM, and checks three things:
 * screenshot saving, the settings form with its "scrSet" record store, and the PNG encoder. Key
 * events go through the display access, so they reach the game the way device keys do. start fills
 * the static fields once, and every test shares them. Before each test, defaults waits out any
 * screenshot thread still running, deletes the store, reloads the settings and shows the board
 * again. Most waits poll in 50 ms steps for up to 100 rounds, about five seconds, and then let the
 * assertion report what was seen.
 */
package screenshot.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

import com.nokia.mid.ui.DeviceControl;

import game.Board;
import game.Game;

import static org.junit.Assert.*;

/**
 * The example game in MicroEmulator, headless, with keys delivered as the phone delivers them.
 */
public class ScreenshotTest {
    /**
     * The emulator's file system folder under the user's home. The "E:" folder inside it is the
     * drive that shots are written to.
     */
    static File root = new File(System.getProperty("user.home"), ".microemulator/filesystem");
    static DisplayAccess phone;
    static Board board;
    /**
     * Read once, right after the board first shows and before any test moves the gauges, so the
     * backlight test can check that the starting value is 100.
     */
    static int lightsAtStart;

    @BeforeClass
    public static void start() throws Exception {
        // The E: root is made before the launch so file connections can open it. listFiles returns
        // null while the ScreenShots folder does not exist yet, and the loop's null check covers
        // that case.
        new File(root, "E:").mkdirs();
        File[] old = new File(root, "E:/ScreenShots").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // "--appclassloader system" loads the MIDlet through the test's own class loader. That
        // makes the statics read here (Board, Game, MIDhalk, Canvas, SettingsForm, PngEncoder) the
        // same ones the running game uses.
        Headless.main(new String[]{"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "../stubs/game/game.jad", "game.Game"});
        // Headless.main can return before the board shows, so MIDhalk.m and the board are read
        // only after this wait.
        shown(Board.class);
        lightsAtStart = DeviceControl.lights;
        board = ((Game) MIDhalk.m).board;
        phone = MIDletBridge.getMIDletAccess(MIDhalk.m).getDisplayAccess();
    }

    @Before
    public void defaults() throws Exception {
        // A shot of the test before may still be showing its alerts.
        Iterator threads = Thread.getAllStackTraces().keySet().iterator();
        while (threads.hasNext()) {
            Object thread = threads.next();
            if (thread instanceof ScreenshotThread) {
                ((Thread) thread).join();
            }
        }
        try {
            // With the store gone, loadSettings falls back to its defaults, which the cancel test
            // lists. The exception thrown when no store exists is ignored.
            RecordStore.deleteRecordStore("scrSet");
        } catch (Exception e) {
        }
        SettingsForm.loadSettings();
        // setCurrent only asks for the screen, and shown waits until it is actually current.
        MIDhalk.d.setCurrent(board);
        shown(Board.class);
    }

    static Displayable current() {
        return MIDhalk.d == null ? null : MIDhalk.d.getCurrent();
    }

    /**
     * Waits until the phone shows a screen of that type, which it does a moment after setCurrent.
     */
    static Displayable shown(Class type) throws Exception {
        // Returns whatever is current even when the type never appears, so a caller that casts the
        // result fails with a ClassCastException rather than timing out silently.
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    /**
     * Presses and releases a key, and waits until the release has reached the game.
     */
    static void tap(int keyCode) throws Exception {
        // lastReleased is cleared first, so a release of the same key left over from an earlier
        // tap cannot end the wait at once.
        board.lastReleased = 0;
        phone.keyPressed(keyCode);
        phone.keyReleased(keyCode);
        for (int i = 0; i < 100 && board.lastReleased != keyCode; i++) {
            Thread.sleep(50);
        }
    }

    static File[] shots(String dir) throws Exception {
        File[] files = null;
        // Sleeps before each listing to give the writer time. The result is null if the folder
        // never appears, or empty if no file arrives within about five seconds.
        for (int i = 0; i < 100 && (files == null || files.length == 0); i++) {
            Thread.sleep(50);
            files = new File(root, dir).listFiles();
        }
        return files;
    }

    /**
     * The file connections that MicroEmulator holds open.
     */
    static int openConnections() throws Exception {
        Object files = ImplFactory.getCGFImplementation("file:///");
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((List) open.get(files)).size();
    }

    @Test
    public void screenshotKeySavesTheFrameOfThePress() throws Exception {
        // One game key is tapped first, so the board has a press count, and the colour that count
        // gives, before the shot is taken.
        tap('1');
        int presses = board.presses;
        int connections = openConnections();
        // -10 is the default screenshot key, as the cancel test shows. It is pressed but not
        // released.
        phone.keyPressed(-10);
        File[] files = shots("E:/ScreenShots");
        assertEquals(1, files.length);
        // The expected name is "Game-", then a date with dashes, an underscore, six time digits
        // and ".png".
        assertTrue(files[0].getName(), files[0].getName().matches("Game-\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.png"));
        assertEquals("Снимок экрана! ", ((Alert) shown(Alert.class)).getTitle());
        // An unchanged count shows that the save closed the file connection it opened.
        assertEquals(connections, openConnections());
        BufferedImage shot = ImageIO.read(files[0]);
        assertEquals(board.getWidth(), shot.getWidth());
        // The PNG reader returns ARGB, so full alpha is added to the board colour. The press count
        // checked next shows that the screenshot key did not count as a game press.
        assertEquals(Board.colour(presses) | 0xFF000000, shot.getRGB(0, 0));
        assertEquals(presses, board.presses);
        files[0].delete();
    }

    @Test
    public void unwritablePathShowsTheErrorAndLeavesNoFile() throws Exception {
        // The folder this path names does not exist. The path is static, and the next test gets it
        // back because defaults reloads the settings.
        ScreenshotThread.path = "E:/missing/ScreenShots/";
        phone.keyPressed(-10);
        assertEquals("Не удалось сохранить! ", ((Alert) shown(Alert.class)).getTitle());
        assertFalse(new File(root, "E:/missing").exists());
    }

    /**
     * The key stays down until the form shows, and that is what holding it means here. A quick tap
     * reaches the game instead, as the short-tap test shows.
     */
    static SettingsForm holdSettingsKey() throws Exception {
        shown(Board.class);
        phone.keyPressed(42);
        SettingsForm form = (SettingsForm) shown(SettingsForm.class);
        phone.keyReleased(42);
        return form;
    }

    static int readInt(byte[] data, int off) {
        // Reads a big-endian int. Each byte is masked so its sign is not extended; for example,
        // bytes 0, 0, 1, 44 give 256 + 44 = 300.
        return (data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
    }

    @Test
    public void heldSettingsKeyOpensTheFormAndSaveTakesEffect() throws Exception {
        SettingsForm form = holdSettingsKey();
        // Items 0 and 1 are the backlight gauges.
        ((TextField) form.get(2)).setString("E:/Shots/");
        ((TextField) form.get(3)).setString("35");
        ((TextField) form.get(4)).setString("48");
        ((TextField) form.get(5)).setString("300");
        ((TextField) form.get(6)).setString("9");
        // The form is handed a new Command with the same label and type, not the instance it added
        // itself.
        form.commandAction(new Command("Сохранить", Command.OK, 1), form);
        assertSame(board, shown(Board.class));

        RecordStore store = RecordStore.openRecordStore("scrSet", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record holds three big-endian ints (screenshot key, settings key, wait), one level
        // byte, then the path in UTF-8. That is 12 + 1 + 9 = 22 bytes for "E:/Shots/".
        assertEquals(22, record.length);
        assertEquals(35, readInt(record, 0));
        assertEquals(48, readInt(record, 4));
        assertEquals(300, readInt(record, 8));
        assertEquals(9, record[12]);
        assertEquals("E:/Shots/", new String(record, 13, 9, "utf-8"));

        // Both keys are zeroed first, so the values checked next must come from the store and
        // cannot be leftovers.
        Canvas.key = Canvas.setkey = 0;
        SettingsForm.loadSettings();
        assertEquals(35, Canvas.key);
        assertEquals(48, Canvas.setkey);
        assertEquals(300, Canvas.wait);
        assertEquals(9, PngEncoder.level);
        // 35 is now the screenshot key, and the shot must appear under the saved path.
        phone.keyPressed(35);
        File[] files = shots("E:/Shots");
        assertEquals(1, files.length);
        files[0].delete();
    }

    @Test
    public void emptyKeyFieldSavesNothingAndSaysSo() throws Exception {
        SettingsForm form = holdSettingsKey();
        ((TextField) form.get(3)).setString("");
        form.commandAction(new Command("Сохранить", Command.OK, 1), form);
        assertEquals("Не удалось сохранить! ", ((Alert) shown(Alert.class)).getTitle());
        assertSame(board, shown(Board.class));
        // The key keeps its default, and listRecordStores returning null means no store was
        // written.
        assertEquals(-10, Canvas.key);
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void cancelChangesNothingAndNoStoreMeansDefaults() throws Exception {
        SettingsForm form = holdSettingsKey();
        ((TextField) form.get(3)).setString("35");
        form.commandAction(new Command("Отмена", Command.CANCEL, 1), form);
        assertSame(board, shown(Board.class));
        assertEquals(-10, Canvas.key);
        // Accepts either a null list or an empty one as "no store".
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        // With no store, the defaults are: settings key 42, wait 555, level 5, and path
        // "E:/ScreenShots/".
        assertEquals(42, Canvas.setkey);
        assertEquals(555, Canvas.wait);
        assertEquals(5, PngEncoder.level);
        assertEquals("E:/ScreenShots/", ScreenshotThread.path);
    }

    @Test
    public void shortTapOfSettingsKeyAndOtherKeysReachTheGame() throws Exception {
        // A press followed at once by a release of the settings key goes to the game as an
        // ordinary key and leaves the board on screen.
        tap(42);
        assertEquals(42, board.lastPressed);
        assertSame(board, shown(Board.class));
        tap('5');
        assertEquals('5', board.lastPressed);
    }

    @Test
    public void backlightGaugesMirrorEachOtherOnlyWithDeviceControl() throws Exception {
        // The fine gauge is in hundredths and the coarse one in tenths: fine 70 sets coarse 7, and
        // coarse 4 sets fine 40. Each change is also written to DeviceControl.lights.
        assertEquals(100, lightsAtStart);
        SettingsForm form = holdSettingsKey();
        Gauge fine = (Gauge) form.get(0);
        Gauge coarse = (Gauge) form.get(1);
        fine.setValue(70);
        form.itemStateChanged(fine);
        assertEquals(7, coarse.getValue());
        assertEquals(70, DeviceControl.lights);
        coarse.setValue(4);
        form.itemStateChanged(coarse);
        assertEquals(40, fine.getValue());
        assertEquals(40, DeviceControl.lights);
        form.commandAction(new Command("Отмена", Command.CANCEL, 1), form);

        // When the named class is absent, the form leaves out both gauges, so five items remain
        // and item 0 is a text field. The finally block restores the name for the other tests.
        MIDhalk.deviceControlClassName = "com.nokia.mid.ui.Absent";
        try {
            form = holdSettingsKey();
            assertEquals(5, form.size());
            assertTrue(form.get(0) instanceof TextField);
        } finally {
            MIDhalk.deviceControlClassName = "com.nokia.mid.ui.DeviceControl";
        }
    }

    static Image picture() {
        // A filled background, a round patch and a diagonal line give the encoder several colours
        // and edges to reproduce.
        Image img = Image.createImage(37, 23);
        Graphics g = img.getGraphics();
        g.setColor(0x12AB34);
        g.fillRect(0, 0, 37, 23);
        g.setColor(0xF0E0D0);
        g.fillArc(3, 2, 20, 18, 0, 360);
        g.setColor(0x0000FF);
        g.drawLine(0, 22, 36, 0);
        return img;
    }

    @Test
    public void pngReadsBackPixelForPixelAtEveryLevel() throws Exception {
        Image img = picture();
        int[] pixels = new int[37 * 23];
        img.getRGB(pixels, 0, 37, 0, 0, 37, 23);
        // PngEncoder.level is static. defaults sets it back for the next test by reloading the
        // settings.
        for (int level = 0; level <= 9; level++) {
            PngEncoder.level = level;
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(new PngEncoder().encode(img)));
            for (int i = 0; i < pixels.length; i++) {
                // Pixel i sits at column i % 37 and row i / 37, and must come back exactly at
                // every level.
                assertEquals("level " + level + " pixel " + i, pixels[i], png.getRGB(i % 37, i / 37));
            }
        }
    }

    static long crc(byte[] data, int off, int len) {
        // The CRC-32 that PNG chunks carry over their type and data.
        CRC32 crc = new CRC32();
        crc.update(data, off, len);
        return crc.getValue();
    }

    @Test
    public void pngChunksAndTheirCrcs() throws Exception {
        byte[] png = new PngEncoder().encode(picture());
        // The layout checked here: an 8-byte signature; the IHDR length (13) at 8, its type at 12,
        // width at 16, height at 20, bit depth 8 and colour type 6; and its CRC over 4 + 13 = 17
        // bytes at 29. Then the IDAT length at 33, its type at 37, data at 41 and CRC at 41 +
        // length. The total of 45 + length + 12 means exactly one IDAT chunk, followed by the
        // 12-byte IEND.
        assertEquals(0x89504E47, readInt(png, 0));
        assertEquals(0x0D0A1A0A, readInt(png, 4));
        assertEquals(13, readInt(png, 8));
        assertEquals("IHDR", new String(png, 12, 4, "ascii"));
        assertEquals(37, readInt(png, 16));
        assertEquals(23, readInt(png, 20));
        assertEquals(8, png[24]);
        assertEquals(6, png[25]);
        assertEquals(crc(png, 12, 17), readInt(png, 29) & 0xFFFFFFFFL);
        int length = readInt(png, 33);
        assertEquals("IDAT", new String(png, 37, 4, "ascii"));
        assertEquals(crc(png, 37, 4 + length), readInt(png, 41 + length) & 0xFFFFFFFFL);
        assertEquals(png.length, 45 + length + 12);
        assertEquals("IEND", new String(png, png.length - 8, 4, "ascii"));
        assertEquals(crc(png, png.length - 8, 4), readInt(png, png.length - 4) & 0xFFFFFFFFL);
    }
}
