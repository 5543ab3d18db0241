/*
 * Stand-in for the game's canvas: each key that reaches KeyPressed moves the frame on, so a
 * screenshot shows the frame of the moment.
 */
package game;

import javax.microedition.lcdui.Graphics;

import screenshot.microedition.lcdui.Canvas;

public class Board extends Canvas {
    public int presses;
    public int lastPressed;
    public int lastReleased;

    protected void KeyPressed(int keyCode) {
        presses++;
        lastPressed = keyCode;
        repaint();
    }

    protected void KeyReleased(int keyCode) {
        lastReleased = keyCode;
    }

    /**
     * The background takes one of eight colours by the count of presses.
     */
    public void paint(Graphics g) {
        g.setColor(colour(presses));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("Key " + lastPressed + ", " + presses + " presses", 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    public static int colour(int presses) {
        return 0x204080 + (presses % 8) * 0x1C0C04;
    }
}
