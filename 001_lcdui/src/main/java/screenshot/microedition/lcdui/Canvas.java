/*
 * Turns a GameCanvas into one with two reserved keys. Pressing the screenshot key or the settings
 * key paints the current frame into an image shared by all instances and starts a ScreenshotThread
 * on it. Releasing either key interrupts that thread. Every other key reaches the KeyPressed and
 * KeyReleased hooks that subclasses override.
 */
package screenshot.microedition.lcdui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Canvas extends GameCanvas {
    protected static Image SaveImage;

    public static int key;
    public static int setkey;

    public static long wait;
    private ScreenshotThread screenshotTask;

    protected Canvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        this.initScreen();
    }

    protected Canvas() {
        super(false);
        this.initScreen();
    }


    public void keyPressed(int keyCode) {
        if (keyCode != Canvas.key && keyCode != Canvas.setkey) {
            KeyPressed(keyCode);
        } else {
            paint(SaveImage.getGraphics());
            screenshotTask = new ScreenshotThread(SaveImage, this, keyCode);
            screenshotTask.start();
        }
    }

    protected void KeyPressed(int keyCode) {
    }

    protected void KeyReleased(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        if ((keyCode == Canvas.key || keyCode == Canvas.setkey) && screenshotTask != null) {
            screenshotTask.interrupt();
            screenshotTask = null;
        } else {
            KeyReleased(keyCode);
        }
    }

    private void initScreen() {
        if (SaveImage == null) {
            SettingsForm.loadSettings();
            // Full-screen mode is set before the size is read, so the shared image matches the
            // full-screen area; only the first instance ever reaches this.
            super.setFullScreenMode(true);
            SaveImage = Image.createImage(super.getWidth(), super.getHeight());
        }
    }
}
