/*
 * Stand-in for the mobile browser that hosts printScreen, a whole program that is not rebuilt:
 * its MIDlet. Code_4 is its Display and Code_2 a player for it; at start it creates the page
 * canvas and shows it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import BY.microedition.media.player;

public class Browser extends MIDlet
{
    static Display Code_4;
    static Object Code_2;

    protected void startApp()
    {
      if (Code.Code_5 == null) {
        Code_4 = Display.getDisplay(this);
        Code_2 = new player(this);
        Code.Code_5 = new Code();
      }
      Code_4.setCurrent(Code.Code_5);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
