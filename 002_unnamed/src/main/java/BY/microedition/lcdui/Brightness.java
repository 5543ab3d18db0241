package BY.microedition.lcdui;

import javax.microedition.lcdui.Form;

/**
 * The Form that holds printScreen's settings.
 */
public class Brightness extends Form
{
    public Brightness(String title)
    {
      super(title);
    }
}
