package BY.microedition.lcdui;

/**
 * The MIDP List under the name printScreen uses for its menu.
 */
public class List extends javax.microedition.lcdui.List
{
    public List(String title, int listType)
    {
      super(title, listType);
    }
}
