/*
 * Does the slow work behind a reserved key press away from the event thread. For the screenshot
 * key it creates the directory if needed and writes the frame as a PNG named after the MIDlet and
 * the current time. It then reports the outcome in a short alert. For any other key it waits
 * Canvas.wait milliseconds and then opens the settings form, unless the canvas interrupts it on
 * release.
 */
package screenshot.microedition.lcdui;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class ScreenshotThread extends Thread {
    /**
     * Loaded and saved by SettingsForm. It is joined to the file name with no separator, so it
     * must end with one.
     */
    public static String path;
    Canvas owner;
    Image image;
    int keyCode;

    public void showAlert(String head, String msg) {
        Alert alert = new Alert(head, msg, null, AlertType.INFO);
        alert.setTimeout(3000);
        Display.getDisplay(MIDhalk.m).setCurrent(alert);
    }

    public final void run() {
        // When key and setkey are equal, this branch is the one taken.
        if (keyCode == Canvas.key) {

            FileConnection fcon = null;

            String path = ScreenshotThread.path;
            String appName = MIDhalk.m.getAppProperty("MIDlet-Name");
            String errorText = "Не удалось сохранить! ";
            try {
                FileConnection dir = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }
                dir.close();
                fcon = (FileConnection) Connector.open("file:///" + path + appName + "-" + buildTimestamp() + ".png");
                if (!fcon.exists()) {
                    fcon.create();
                } else {
                    fcon.delete();
                    fcon.create();
                }
                if (!fcon.canWrite()) {
                    throw new IOException();
                }

                DataOutputStream outStream = fcon.openDataOutputStream();
                byte[] data = new PngEncoder().encode(image);
                outStream.write(data, 0, data.length);
                outStream.flush();
                outStream.close();
                fcon.close();
                // A null fcon marks success, so the cleanup below deletes the file only after a
                // failure.
                fcon = null;
                data = null;

                showAlert("Снимок экрана! ", "Сохранено в \n" + path);
            } catch (Throwable tt) {
                showAlert(errorText, tt.toString());
            }
            // a half-written file is removed
            if (fcon != null) {
                try {
                    fcon.delete();
                    fcon.close();
                } catch (Throwable tt) {
                    showAlert(errorText, tt.toString());
                }
            }
            System.gc();
        } else {
            // holding the settings key opens the form; an early release interrupts the sleep
            try {
                Thread.sleep(Canvas.wait);
                new SettingsForm(owner);
            } catch (Throwable t) {

                // Any Throwable lands here, including one from building the form. The press and
                // release are replayed through the owner so a short tap reaches the subclass hooks
                // like any other key.
                owner.KeyPressed(keyCode);
                owner.keyReleased(keyCode);
            }
        }

    }

    /**
     * Builds year-month-day_hourminutesecond. Calendar months count from zero, hence the +1. Every
     * single-digit field except the year gets the zero prefix so it keeps two characters.
     */
    private String buildTimestamp() {

        String zero = new String(new byte[]{48});

        Calendar calendar = Calendar.getInstance();
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
                month = String.valueOf(calendar.get(Calendar.MONTH) + 1),
                year = String.valueOf(calendar.get(Calendar.YEAR)),
                hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)),
                minute = String.valueOf(calendar.get(Calendar.MINUTE)),
                second = String.valueOf(calendar.get(Calendar.SECOND));

        if (day.length() == 1) {
            day = zero.concat(day);
        }
        if (month.length() == 1) {
            month = zero.concat(month);
        }
        if (hour.length() == 1) {
            hour = zero.concat(hour);
        }
        if (minute.length() == 1) {
            minute = zero.concat(minute);
        }
        if (second.length() == 1) {
            second = zero.concat(second);
        }

        return new StringBuffer(year).append("-").append(month).append("-").append(day).append("_").append(hour).append(minute).append(second).toString();
    }

    ScreenshotThread(Image image, Canvas owner, int keyCode) {
        this.image = image;
        this.keyCode = keyCode;
        this.owner = owner;
    }
}
