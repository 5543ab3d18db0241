/*
 * Stand-in for the browser's page canvas, a printScreen subclass. It runs no page engine and no
 * JavaScript: it shows and prints the address it was given, and the last key or command that
 * reached it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Code extends printScreen
{
    static Code Code_5;
    Command reload = new Command("Обновить", Command.SCREEN, 1);
    String address = "about:blank";
    String event = "";

    Code()
    {
      addCommand(reload);
      setCommandListener(this);
    }

    /**
     * Opens an address.
     */
    void I(String address)
    {
      this.address = address;
      System.out.println("Code.I(" + address + ")");
      repaint();
    }

    protected void _keyPressed(int a)
    {
      show("keyPressed " + a);
    }

    protected void _keyRepeated(int u)
    {
      show("keyRepeated " + u);
    }

    protected void _keyReleased(int y)
    {
      show("keyReleased " + y);
    }

    protected void _commandAction(Command c, Displayable d)
    {
      show(c.getLabel());
    }

    private void show(String event)
    {
      this.event = event;
      repaint();
    }

    protected void paint(Graphics g)
    {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0x2040A0);
      g.fillRect(0, 0, getWidth(), 20);
      g.setColor(0x000000);
      g.drawString(address, 2, 24, Graphics.TOP | Graphics.LEFT);
      g.drawString(event, 2, 44, Graphics.TOP | Graphics.LEFT);
    }
}
