/*
 * Keeps the screenshot settings: loadSettings reads them from record 1 into statics of Canvas,
 * PngEncoder and ScreenshotThread, and the form edits them and writes them back on OK. The record
 * holds key, settings key and wait as big-endian ints at bytes 0, 4 and 8, the compression level
 * at byte 12, and the UTF-8 path from byte 13. Building the form shows it at once through
 * MIDhalk.d, and either command returns to the canvas that opened it.
 */
package screenshot.microedition.lcdui;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class SettingsForm extends Form implements CommandListener, ItemStateListener {
    private TextField pathField, keyField, setKeyField, levelField;
    private TextField waitField;
    private Canvas canvas;
    /**
     * Backlight percentage, held only in memory and not in the record.
     */
    public static int lightLevel = 100;

    SettingsForm(Canvas canvas) {
        super("Настройки ");
        try {
            // The two gauges appear only when the device-control class loads. They sit at indexes
            // 0 and 1, which itemStateChanged relies on.
            Class.forName(MIDhalk.deviceControlClassName);

            Gauge gauge = new Gauge("Подсветка", true, 100, SettingsForm.lightLevel);
            gauge.setLayout(Item.LAYOUT_CENTER);
            append(gauge);
            gauge = new Gauge("Подсветка", true, 10, SettingsForm.lightLevel / 10);
            gauge.setLayout(Item.LAYOUT_CENTER);
            append(gauge);
            setItemStateListener(this);
        } catch (Throwable t1) {
        }
        pathField = new TextField(
                "Сохранение снимков: ",
                ScreenshotThread.path,
                4096, TextField.ANY);
        append(pathField);

        keyField = new TextField(
                "Код клавиши скриншотера: ",
                String.valueOf(Canvas.key),
                20,
                TextField.NUMERIC);
        append(keyField);

        setKeyField = new TextField(
                "Код клавиши вызова настроек: ",
                String.valueOf(Canvas.setkey),
                20,
                TextField.NUMERIC);
        append(setKeyField);

        waitField = new TextField(
                "Задержка нажатия клавиш: ", String.valueOf(Canvas.wait),
                10, TextField.NUMERIC);
        append(waitField);


        // A maximum length of 1 limits the level to one digit.
        levelField = new TextField(
                "Уровень сжатия:",
                String.valueOf(PngEncoder.level),
                1,
                TextField.NUMERIC);
        append(levelField);
        addCommand(new Command("Сохранить", Command.OK, 1));
        addCommand(new Command("Отмена", Command.CANCEL, 1));
        setCommandListener(this);
        this.canvas = canvas;
        // MIDhalk must already be constructed, since MIDhalk.d is set in its constructor.
        MIDhalk.d.setCurrent(this);
    }

    public static void loadSettings() {
        RecordStore recordStore = null;
        try {
            // With false, a missing store throws. A record too short for the 13-byte prefix also
            // throws, and both cases land in the defaults below.
            recordStore = RecordStore.openRecordStore("scrSet", false);
            byte[] data = recordStore.getRecord(1);
            Canvas.key = readInt(data, 0);
            Canvas.setkey = readInt(data, 4);
            Canvas.wait = readInt(data, 8);
            PngEncoder.level = data[12];
            ScreenshotThread.path = new String(data, 13, data.length - 13, "utf-8");
            recordStore.closeRecordStore();

        } catch (Throwable t) {
            try {
                // Any failure resets all five settings, overwriting values read before it.
                PngEncoder.level = 5;
                Canvas.key = -10;
                Canvas.setkey = Canvas.KEY_STAR;
                Canvas.wait = 555L;
                ScreenshotThread.path = new String(new byte[]{69, 58, 47, 83, 99, 114, 101, 101, 110, 83, 104, 111, 116, 115, 47});
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Throwable t1) {
            }
        }
        System.out.println("" + Canvas.key + "  " + Canvas.setkey + "  " + ScreenshotThread.path);
    }

    private static int readInt(byte[] bts, int off) {
        // Big-endian: bytes 0, 0, 1, 2 give 258.
        return (bts[off++] & 0xff) << 24 | (bts[off++] & 0xff) << 16 | (bts[off++] & 0xff) << 8 | bts[off] & 0xff;
    }

    /**
     * Mirror of readInt, so a saved record reads back unchanged.
     */
    private static void writeInt(int val, byte[] bts, int off) {
        int i = off;
        bts[i++] = (byte) (val >> 24);
        bts[i++] = (byte) (val >> 16);
        bts[i++] = (byte) (val >> 8);
        bts[i] = (byte) val;
    }

    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getCommandType()) {
            case Command.OK:
                RecordStore recordStore = null;
                try {
                    // Keys and path are set before wait and level are parsed. A bad wait or level
                    // therefore leaves the new keys and path active for the session, even though
                    // nothing is stored.
                    Canvas.key = Integer.parseInt(keyField.getString());
                    Canvas.setkey = Integer.parseInt(setKeyField.getString());
                    ScreenshotThread.path = pathField.getString();
                    recordStore = RecordStore.openRecordStore("scrSet", true);
                    byte[] data;
                    byte[] pathArr = pathField.getString().getBytes("utf-8");
                    data = new byte[pathArr.length + 13];
                    System.arraycopy(pathArr, 0, data, 13, pathArr.length);
                    writeInt(Canvas.key, data, 0);
                    writeInt(Canvas.setkey, data, 4);
                    Canvas.wait = Integer.parseInt(waitField.getString());
                    writeInt((int) Canvas.wait, data, 8);

                    PngEncoder.level = Integer.parseInt(levelField.getString());
                    data[12] = (byte) PngEncoder.level;

                    // In a new store the first addRecord gets ID 1, the record that setRecord
                    // later updates and loadSettings reads.
                    if (recordStore.getNumRecords() > 0) {
                        recordStore.setRecord(1, data, 0, data.length);
                    } else {
                        recordStore.addRecord(data, 0, data.length);
                    }
                    recordStore.closeRecordStore();
                } catch (Throwable e) {
                    // An empty field or a failed write saves nothing; the alert says so.
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (Throwable t) {
                    }
                    Alert alert = new Alert("Не удалось сохранить! ", e.toString(), null, AlertType.ERROR);
                    alert.setTimeout(3000);
                    // The alert goes up over the canvas and returns to it.
                    MIDhalk.d.setCurrent(canvas);
                    MIDhalk.d.setCurrent(alert);
                    return;
                }
                break;
        }
        // Cancel skips the switch's work and lands here too, leaving every setting unchanged.
        pathField = null;
        keyField = null;
        setKeyField = null;
        levelField = null;
        MIDhalk.d.setCurrent(canvas);
    }

    public void itemStateChanged(Item item) {
        try {
            // Text fields also notify this listener; their cast fails and the catch ignores it.
            Gauge gauge = (Gauge) item;
            // Each gauge drives the other: fine gauge 57 sets level 57 and coarse gauge 5, while
            // coarse gauge 7 sets level 70 and fine gauge 70.
            if (gauge.getMaxValue() > 10) {
                SettingsForm.lightLevel = gauge.getValue();
                ((Gauge) get(1)).setValue(SettingsForm.lightLevel / 10);
            } else {
                SettingsForm.lightLevel = gauge.getValue() * 10;
                ((Gauge) get(0)).setValue(SettingsForm.lightLevel);
            }

            DeviceControl.setLights(0, SettingsForm.lightLevel);
        } catch (Exception e) {
        }

    }
}
