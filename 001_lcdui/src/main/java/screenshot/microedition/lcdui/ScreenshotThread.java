package screenshot.microedition.lcdui;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ScreenshotThread extends Thread {
    public static String path;
    Canvas owner;
    Image SaveImage;
    int keyCode;

    public void showAlert(String head, String msg) {
        Alert alert = new Alert(head, msg, null, AlertType.INFO);
        alert.setTimeout(3000);
        Display display = Display.getDisplay(MIDhalk.m);
        display.setCurrent(alert);
    }

    public final void run() {
        // Runs when the screenshot key was pressed. Otherwise it is the settings key.
        if (keyCode == Canvas.key) {

            FileConnection fcon = null;

            String path = ScreenshotThread.path;
            String appName = ((MIDlet) MIDhalk.m).getAppProperty("MIDlet-Name");
            String errorText = "Не удалось сохранить! ";
            try {
                // The path must end with a separator, because the file name is appended to it
                // directly.
                FileConnection dir = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }
                ((Connection) dir).close();
                // Named appName-year-month-day_hhmmss.png. An existing file with that name is
                // replaced.
                fcon = (FileConnection) Connector.open("file:///" + path + appName + "-" + buildTimestamp() + ".png");
                if (fcon.exists() == false) {
                    fcon.create();
                } else {
                    fcon.delete();
                    fcon.create();
                }
                // The encode runs after the file is created, so an encode failure leaves a file
                // that the cleanup below deletes.
                if (fcon.canWrite() != true) {
                    throw new IOException();
                }

                DataOutputStream outStream = fcon.openDataOutputStream();
                byte[] data = new PngEncoder().encode(SaveImage);
                outStream.write(data, 0, data.length);
                outStream.flush();
                outStream.close();
                ((Connection) fcon).close();
                // Set to null only on success, so the cleanup runs only after a failure.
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
                    ((Connection) fcon).close();
                } catch (Throwable tt) {
                    showAlert(errorText, tt.toString());
                }
            }
            System.gc();
        } else {
            // holding the settings key opens the form; an early release interrupts the sleep
            try {
                // The form opens only if the key is held for Canvas.wait ms, 555 by default.
                Thread.sleep(Canvas.wait);
                new SettingsForm(owner);
            } catch (Throwable t) {

                // A short tap is passed on to the subclass as an ordinary press and release.
                owner.KeyPressed(keyCode);
                owner.keyReleased(keyCode);
            }
        }

    }

    /**
     * Day, month, hour, minute and second are zero-padded to two digits, so hour 9 becomes "09".
     * MONTH is zero-based, hence the +1.
     */
    private String buildTimestamp() {

        String zero = new String(new byte[]{48});

        Calendar calendar = Calendar.getInstance();
        String s = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
                s1 = String.valueOf(calendar.get(Calendar.MONTH) + 1),
                s2 = String.valueOf(calendar.get(Calendar.YEAR)),
                s3 = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)),
                s4 = String.valueOf(calendar.get(Calendar.MINUTE)),
                s5 = String.valueOf(calendar.get(Calendar.SECOND));

        if (s.length() == 1) {
            s = zero.concat(s);
        }
        if (s1.length() == 1) {
            s1 = zero.concat(s1);
        }
        if (s3.length() == 1) {
            s3 = zero.concat(s3);
        }
        if (s4.length() == 1) {
            s4 = zero.concat(s4);
        }
        if (s5.length() == 1) {
            s5 = zero.concat(s5);
        }

        return new StringBuffer(String.valueOf(s2)).append("-").append(String.valueOf(s1)).append("-").append(String.valueOf(s)).append("_").append(String.valueOf(s3)).append(String.valueOf(s4)).append(String.valueOf(s5)).toString();
    }

    ScreenshotThread(Image img, Canvas tt, int keyCode) {
        SaveImage = img;
        this.keyCode = keyCode;
        owner = tt;
    }
}
