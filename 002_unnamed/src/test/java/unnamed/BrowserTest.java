/*
 * Starts the Browser MIDlet in headless MicroEmulator and tests its page canvas, Code.Code_5. The
 * tests cover the menu keys, the settings form saved in the "screenshot" record store, and
 * screenshots written to E: as PNG, BMP or JPEG or passed to the native writer. They also cover
 * the menu's page tools and the native entry, and they test the BMP and JPEG encoders and the
 * stream class g directly. start waits for the page and keeps it and the display access in
 * statics. showPage runs before each test: it resets the page's fields, shows the page and empties
 * the E: folder. Waits poll current() or page.event in 20 ms steps.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * printScreen in the stand-in browser, in MicroEmulator headless, with keys and commands
 * delivered as the phone delivers them.
 */
public class BrowserTest {
    /**
     * This is the E: drive itself, because showPage sets the page's path to "E:/".
     */
    static File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:");
    static DisplayAccess phone;
    static Code page;

    @BeforeClass
    public static void start() throws Exception {
        root.mkdirs();
        Headless.main(new String[]{"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "../stubs/browser/browser.jad", "unnamed.Browser"});
        // Waits until Code_5 both exists and is the current screen.
        for (int i = 0; i < 100 && (Code.Code_5 == null || current() != Code.Code_5); i++) {
            Thread.sleep(50);
        }
        page = Code.Code_5;
        phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @Before
    public void showPage() throws Exception {
        // Resets every page field a test may change, so each test starts with PNG, the E: root,
        // the main-menu native name, model 0 and the native writer off.
        page.path = "E:/";
        page.type = "png";
        page.nat = "NAT_MAIN_MENU";
        page.model = 0;
        page.nat_save = false;
        Browser.Code_4.setCurrent(page);
        shown(page);
        // The folder is emptied after the page shows, so files left by the previous test are gone.
        // The array is not null because start made the folder.
        File[] old = root.listFiles();
        for (int i = 0; i < old.length; i++) {
            old[i].delete();
        }
    }

    static Displayable current() {
        return Browser.Code_4 == null ? null : Browser.Code_4.getCurrent();
    }

    /**
     * Waits until the phone shows that screen, which it does a moment after setCurrent.
     */
    static Displayable shown(Displayable screen) throws Exception {
        // Compares by identity and gives up after about two seconds, returning whatever is
        // current.
        for (int i = 0; i < 100 && current() != screen; i++) {
            Thread.sleep(20);
        }
        return current();
    }

    /**
     * Key code 0 opens the menu. Then the entry is selected and the list's SELECT_COMMAND is
     * delivered. The tests use these entries: 0 screenshot, 1 clear heap, 2 settings, 3 to 5 page
     * tools, 6 native or minimise.
     */
    static void choose(int index) throws Exception {
        phone.keyPressed(0);
        shown(page.menu);
        page.menu.setSelectedIndex(index, true);
        phone.commandAction(List.SELECT_COMMAND, page.menu);
    }

    static void waitFor(String event) throws Exception {
        // page.event holds the last event the page handled, as text, so the wait ends once that
        // event has been handled.
        for (int i = 0; i < 100 && !event.equals(page.event); i++) {
            Thread.sleep(20);
        }
        assertEquals(event, page.event);
    }

    @Test
    public void menuKeysOpenTheMenuAndTheRestReachThePage() throws Exception {
        phone.keyPressed(0);
        assertSame(page.menu, shown(page.menu));
        // Key codes 0 and -10 both open the seven-entry menu.
        assertEquals(7, page.menu.size());
        Browser.Code_4.setCurrent(page);
        shown(page);
        phone.keyPressed(-10);
        assertSame(page.menu, shown(page.menu));
        Browser.Code_4.setCurrent(page);
        shown(page);
        // 49 is not a menu key, so its press, repeat and release each reach the page. The reload
        // command is recorded under its label.
        phone.keyPressed(49);
        waitFor("keyPressed 49");
        phone.keyRepeated(49);
        waitFor("keyRepeated 49");
        phone.keyReleased(49);
        waitFor("keyReleased 49");
        phone.commandAction(page.reload, page);
        waitFor("Обновить");
    }

    @Test
    public void settingsSaveGoBackAndLoad() throws Exception {
        choose(2);
        assertSame(page.setform, shown(page.setform));
        // The three items are the path field, the type choice, whose index 0 is "bmp", and the
        // native name field.
        assertEquals(3, page.setform.size());
        page.setpath.setString("E:/shots/");
        page.settype.setSelectedIndex(0, true);
        page._native.setString("NAT_X");
        phone.commandAction(page.save, page.setform);
        assertSame(page, shown(page));
        RecordStore store = RecordStore.openRecordStore("screenshot", false);
        // The record is three writeUTF strings, in order: path, type, native name.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("E:/shots/", record.readUTF());
        assertEquals("bmp", record.readUTF());
        assertEquals("NAT_X", record.readUTF());

        choose(2);
        shown(page.setform);
        page.setpath.setString("E:/other/");
        // Back drops the edited path, so the page keeps the path saved before.
        phone.commandAction(page.back, page.setform);
        assertSame(page, shown(page));
        assertEquals("E:/shots/", page.path);

        // The fields are nulled so that values loaded from the store can be told apart.
        page.path = page.type = page.nat = null;
        page.loadSettings();
        assertEquals("E:/shots/", page.path);
        assertEquals("bmp", page.type);
        assertEquals("NAT_X", page.nat);

        // Without the store, loadSettings sets png and the page's own defpath and defnat.
        RecordStore.deleteRecordStore("screenshot");
        page.loadSettings();
        assertEquals("png", page.type);
        assertEquals(page.defpath, page.path);
        assertEquals(page.defnat, page.nat);
    }

    static File shot() throws Exception {
        File[] files = null;
        // Sleeps before each listing, then requires exactly one file.
        for (int i = 0; i < 100 && (files == null || files.length == 0); i++) {
            Thread.sleep(50);
            files = root.listFiles();
        }
        assertEquals(1, files.length);
        return files[0];
    }

    static int[] pixels() {
        // Paints the page into an image of the same size, giving the pixels a faithful screenshot
        // must contain.
        Image image = Image.createImage(page.getWidth(), page.getHeight());
        page.paint(image.getGraphics());
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        image.getRGB(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        return pixels;
    }

    @Test
    public void screenshotSavesTheCanvasAsPngOrBmp() throws Exception {
        String[] types = {"png", "bmp"};
        for (int t = 0; t < types.length; t++) {
            page.type = types[t];
            choose(0);
            assertSame(page, shown(page));
            File file = shot();
            // The name is six digits, an underscore, six digits and the type's extension. Its
            // first six digits are compared with a fresh printScreen.time2fileName().
            assertTrue(file.getName(), file.getName().matches("\\d{6}_\\d{6}\\." + types[t]));
            assertEquals(printScreen.time2fileName().substring(0, 6), file.getName().substring(0, 6));
            BufferedImage image = ImageIO.read(file);
            int[] pixels = pixels();
            for (int i = 0; i < pixels.length; i++) {
                // PNG and BMP are both lossless, so every pixel must match exactly.
                assertEquals(types[t] + " pixel " + i, pixels[i], image.getRGB(i % image.getWidth(), i / image.getWidth()));
            }
            file.delete();
        }
    }

    static void assertColour(int expected, int actual) {
        // Compares blue, green and red separately, each within 8, because JPEG is lossy. Alpha is
        // ignored, and the message shows the actual value in hex.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 8);
        }
    }

    @Test
    public void screenshotSavesTheCanvasAsJpeg() throws Exception {
        page.type = "jpg";
        choose(0);
        assertSame(page, shown(page));
        File file = shot();
        assertTrue(file.getName(), file.getName().matches("\\d{6}_\\d{6}\\.jpg"));
        BufferedImage image = ImageIO.read(file);
        assertEquals(page.getWidth(), image.getWidth());
        assertEquals(page.getHeight(), image.getHeight());
        // One point near the top centre and one near the bottom are sampled against colours the
        // page paints.
        assertColour(0x2040A0, image.getRGB(page.getWidth() / 2, 8));
        assertColour(0xFFFFFF, image.getRGB(page.getWidth() / 2, page.getHeight() - 4));
    }

    @Test
    public void jpegOfASizeNotAMultipleOfEight() throws Exception {
        // 21 by 13 gives three by two blocks of 8, and the right and bottom blocks hang past the
        // image. (3, 6) lies in the red part, and (20, 12) is the bottom-right corner, inside such
        // a partial block.
        Image image = Image.createImage(21, 13);
        Graphics g = image.getGraphics();
        g.setColor(0xC02020);
        g.fillRect(0, 0, 8, 13);
        g.setColor(0x20A040);
        g.fillRect(8, 0, 13, 13);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(new JpegEncoder().encode(image)));
        assertEquals(21, jpeg.getWidth());
        assertEquals(13, jpeg.getHeight());
        assertColour(0xC02020, jpeg.getRGB(3, 6));
        assertColour(0x20A040, jpeg.getRGB(20, 12));
    }

    @Test
    public void siemensWriterTakesJpgAndBmp() throws Exception {
        // With nat_save on, saving goes to the native writer, which here only prints
        // writeImageToFile with the path and a type code: 2 for jpg, 1 for bmp. So no file reaches
        // E:. System.out is captured and restored in finally.
        page.nat_save = true;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            page.type = "jpg";
            choose(0);
            shown(page);
            page.type = "bmp";
            choose(0);
            shown(page);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().matches(
                "(?s).*writeImageToFile\\(E:/\\d{6}_\\d{6}\\.jpg, 2\\).*writeImageToFile\\(E:/\\d{6}_\\d{6}\\.bmp, 1\\).*"));
        assertEquals(0, root.listFiles().length);
    }

    @Test
    public void clearHeapReturnsToThePage() throws Exception {
        choose(1);
        assertSame(page, shown(page));
    }

    @Test
    public void pageToolsHandTheirAddressesToThePage() throws Exception {
        choose(3);
        assertSame(page, shown(page));
        assertTrue(page.address.startsWith("javascript:var s=document.getElementsByTagName('script');"));
        choose(4);
        assertSame(page, shown(page));
        assertTrue(page.address.startsWith("javascript:try{a=document.getElementsByTagName('script');"));
        choose(5);
        assertSame(page, shown(page));
        assertEquals("javascript:document.write(\"<input type='text' name='cookie' value='\")+document.write(document.cookie)"
                + "+document.write(\"'>\")", page.address);
    }

    @Test
    public void seventhEntryRequestsNativeOrMinimises() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            choose(6);
            assertSame(page, shown(page));
            // MicroEmulator prints the request from a thread of its own.
            for (int i = 0; i < 50 && printed.toString().indexOf("native://NAT_MAIN_MENU") < 0; i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().indexOf("URL: native://NAT_MAIN_MENU") >= 0);
        // With model 1, after a fixed 300 ms sleep the menu is still current. Nothing changes for
        // a poll to wait on.
        page.model = 1;
        choose(6);
        Thread.sleep(300);
        assertSame(page.menu, current());
    }

    @Test
    public void bmpRowsRunBottomUpAndArePadded() throws Exception {
        // With 5 pixels, a row is 15 bytes, rounded up to 16 with one pad byte, so the file is 54
        // + 2 * 16 = 86 bytes. The bottom row, 0x445566, comes first, at offset 54.
        Image image = Image.createImage(5, 2);
        Graphics g = image.getGraphics();
        g.setColor(0x112233);
        g.fillRect(0, 0, 5, 1);
        g.setColor(0x445566);
        g.fillRect(0, 1, 5, 1);
        byte[] bmp = SaveImage.bmp(image);
        assertEquals(54 + 2 * 16, bmp.length);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // Only the low byte of the size field is checked; this is enough because 86 is below 256.
        assertEquals(bmp.length, bmp[2] & 0xff);
        assertEquals(54, bmp[10]);
        assertEquals(5, bmp[18]);
        assertEquals(2, bmp[22]);
        assertEquals(24, bmp[28]);
        // The bottom row comes first, blue before green before red, then one byte of padding.
        assertArrayEquals(new byte[]{0x66, 0x55, 0x44, 0x66, 0x55}, java.util.Arrays.copyOfRange(bmp, 54, 59));
        assertEquals(0, bmp[54 + 15]);
        assertArrayEquals(new byte[]{0x33, 0x22, 0x11}, java.util.Arrays.copyOfRange(bmp, 54 + 16, 54 + 19));
    }

    /**
     * Completes a stream's pending reads from another thread, as the network layer does.
     */
    static void finishLater(final g stream, final int[] counts) {
        // For each count in turn, the thread waits until the stream exposes a buffer for a pending
        // read, puts 42 at its offset and calls finish with that count.
        new Thread() {
            public void run() {
                for (int i = 0; i < counts.length; i++) {
                    while (stream.getBuffer() == null) {
                        Thread.yield();
                    }
                    stream.getBuffer()[stream.getOffset()] = 42;
                    stream.finish(counts[i]);
                }
            }
        }.start();
    }

    @Test
    public void streamReadsWhatFinishSupplies() throws Exception {
        byte[] buf = new byte[8];
        g stream = new g();
        // The read returns 3, not 0, so a finish of 0 leaves the read waiting until the next
        // finish completes it.
        finishLater(stream, new int[]{0, 3});
        assertEquals(3, stream.read(buf, 2, 6));
        assertEquals(42, buf[2]);

        stream = new g();
        // The handler e holds five bytes. The first read takes 3 and leaves data pending; the
        // second takes the last 2, with 5 landing in buf[1]; after that, read returns -1.
        stream.setHandler(new e(new byte[]{1, 2, 3, 4, 5}), 0);
        assertEquals(3, stream.read(buf, 0, 3));
        assertTrue(stream.hasPending());
        assertEquals(2, stream.read(buf, 0, 3));
        assertEquals(5, buf[1]);
        assertFalse(stream.hasPending());
        assertEquals(-1, stream.read());
    }

    @Test
    public void streamFailsOrEnds() throws Exception {
        g stream = new g();
        // fail(7) makes the next read throw IOException and keeps 7 as the error code. After
        // cancel, fail no longer makes reads throw and read returns -1, and after close read also
        // returns -1.
        stream.fail(7);
        try {
            stream.read();
            fail();
        } catch (IOException ex) {
            assertEquals(7, stream.getErrorCode());
        }
        stream = new g();
        stream.cancel();
        stream.fail(7);
        assertEquals(-1, stream.read());
        stream = new g();
        stream.close();
        assertEquals(-1, stream.read());
    }

    @Test
    public void streamTakesThreeNamesAndKeepsTheFirst() throws Exception {
        // setName clears the flag set by setFlagged, accepts three names and refuses a fourth. The
        // value first in slot 53 ends up in slot 90, and slot 53 holds the last name accepted.
        Object[] slots = new Object[91];
        slots[53] = "first";
        g stream = new g(slots, new int[47], 1);
        stream.setFlagged();
        assertTrue(stream.setName("a"));
        assertFalse(stream.isFlagged());
        assertTrue(stream.setName("b"));
        assertTrue(stream.setName("c"));
        assertFalse(stream.setName("d"));
        assertEquals("first", slots[90]);
        assertEquals("c", slots[53]);
    }

    @Test
    public void removeNextKeepsTheChain() throws Exception {
        g a = new g();
        g b = new g();
        g c = new g();
        a.setNext(b);
        b.setNext(c);
        // removeNext with a node that is not next leaves the chain as it was and returns a.
        // Removing b links a to c and clears b's next. removeNext(a) returns c and leaves a with
        // no next.
        assertSame(a, a.removeNext(new g()));
        assertSame(b, a.getNext());
        assertSame(a, a.removeNext(b));
        assertSame(c, a.getNext());
        assertNull(b.getNext());
        assertSame(c, a.removeNext(a));
        assertNull(a.getNext());
    }
}
