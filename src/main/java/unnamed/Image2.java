package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Image making, and the drawing state that the LoadingScreen module paints with: its colour table,
 * the current font, the text colour, the clip mode and the bound Graphics.
 */
public final class Image2 {
    /**
     * The module's colours from data resource 0: 0 background, 1 title bar, 2 setting row,
     * 3 lines and frames.
     */
    static int[] colors;
    private static Font font;
    private static int color;
    private static int clipMode;
    private static Graphics target;

    public static PngImage create(byte[] data, int offset, int length) {
        return new PngImage(Image.createImage(data, offset, length));
    }

    public static PngImage createBlank(int width, int height) {
        return new PngImage(Image.createImage(width, height));
    }

    /**
     * Reads the colour table: a count byte, then that many 0xRRGGBB ints. Closes the stream. On
     * a read error the colours read so far are kept.
     */
    public static void loadData(java.io.DataInputStream in) {
        try {
            int count = in.readByte();
            colors = new int[count];
            for (int i = 0; i < count; i++) {
                colors[i] = in.readInt();
            }
            in.close();
        } catch (Exception e1) {}
    }

    /**
     * Sets the font that makeFont returns.
     */
    public static void setFont(Font f) {
        font = f;
    }

    /**
     * Returns the font last given to setFont.
     */
    public static Font makeFont() {
        return font;
    }

    /**
     * Wraps a 0xAARRGGBB value as a colour for setColor; the alpha byte is ignored.
     */
    public static Integer makeColor(int value) {
        return new Integer(value & 0xFFFFFF);
    }

    /**
     * Sets the colour that drawText uses.
     */
    public static void setColor(Integer value) {
        color = value.intValue();
    }

    /**
     * 1 clips each drawText call to its box; 0 draws with the clip as found.
     */
    public static void setClipMode(int mode) {
        clipMode = mode;
    }

    /**
     * Sets the Graphics that drawText draws on.
     */
    public static void bindGraphics(Graphics g) {
        target = g;
    }

    /**
     * Draws one line of text in the current colour with its top-left corner at x, y. In clip mode
     * 1 the text is cut at the box of the given width and the font's height, and the clip is put
     * back afterwards.
     */
    static void drawText(String text, Font f, int x, int y, int width) {
        javax.microedition.lcdui.Graphics g = target.g;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clipMode == 1) {
            g.clipRect(x, y, width, f.getHeight());
        }
        g.setFont(f);
        g.setColor(color);
        g.drawString(text, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
