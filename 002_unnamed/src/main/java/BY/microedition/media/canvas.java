package BY.microedition.media;

import javax.microedition.lcdui.Canvas;

/**
 * The Canvas that printScreen extends.
 */
public abstract class canvas extends Canvas
{
}
