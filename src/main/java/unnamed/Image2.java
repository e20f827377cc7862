package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Image making, and the drawing state that the LoadingScreen module paints with.
 */
public final class Image2 {
    public static PngImage create(byte[] data, int offset, int length) {
        return new PngImage(Image.createImage(data, offset, length));
    }

    public static PngImage createBlank(int width, int height) {
        return new PngImage(Image.createImage(width, height));
    }

    // TODO issue 6
    public static void loadData(Object data) {}
    public static void setFont(Font font) {}
    public static Object makeFont() { return null; }
    public static Object makeColor(int color) { return null; }
    public static void setColor(Object color) {}
    public static void setClipMode(int mode) {}
    public static void bindGraphics(Graphics g) {}
}
