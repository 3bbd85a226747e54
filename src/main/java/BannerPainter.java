import javax.microedition.lcdui.Graphics;

/**
 * Paints the 133 x 43 strip behind race messages (GameCanvas.messageBanner, over a magenta key).
 * Placeholder art: a dark band between two light lines.
 */
final class BannerPainter {
    static void paint(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x0A2A5A);
        g.fillRect(x, y + 2, w, h - 4);
        g.setColor(0xB0D8F8);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
    }
}
