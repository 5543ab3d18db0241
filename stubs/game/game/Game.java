/*
 * Stand-in for the phone game that 001_lcdui is the base of: a MIDlet on MIDhalk that shows a
 * Board and does the game's part and no more.
 */
package game;

import screenshot.microedition.lcdui.MIDhalk;

public class Game extends MIDhalk {
    public Board board;

    protected void startApp() {
        if (board == null) {
            board = new Board();
        }
        d.setCurrent(board);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
