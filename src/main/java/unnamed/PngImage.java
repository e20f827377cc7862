/*
 * Wraps one LCDUI Image in a public, reassignable field; only code in this package can construct
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One decoded image.
 */
public final class PngImage {
    public Image image;

    PngImage(Image image) {
        this.image = image;
    }
}
