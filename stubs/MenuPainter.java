import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the in-game promotion module, which cannot be had. It has nothing to promote:
 * it is never available and pointer events on its screen do nothing.
 */
public class MenuPainter
{
    public static void initialize(MIDlet midlet, Canvas canvas, int width, int height)
    {
    }

    public static boolean isAvailable()
    {
        return false;
    }

    public static void pointerPressed(int x, int y)
    {
    }

    public static void pointerReleased(int x, int y)
    {
    }

    public static void pointerDragged(int x, int y)
    {
    }
}
