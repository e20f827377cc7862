/*
 * Forwards each drawing call unchanged to the lcdui Graphics held in g, so the target can be
 * switched by calling attach again; attach must come first, since every method uses g.
 */
package unnamed;

/**
 * The engine's drawing target: wraps the lcdui Graphics of the screen or of an offscreen image.
 */
public final class Graphics {
    public javax.microedition.lcdui.Graphics g;

    public final void attach(javax.microedition.lcdui.Graphics target) {
        g = target;
    }

    public final void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public final void setColor(int color) {
        g.setColor(color);
    }

    public final void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawImage(PngImage image, int x, int y, int anchor) {
        // Draws the lcdui Image held inside the PngImage; anchor takes the lcdui anchor flags.
        g.drawImage(image.image, x, y, anchor);
    }
}
