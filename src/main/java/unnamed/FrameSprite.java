package unnamed;

import java.io.DataInputStream;

/**
 * A bank of frames. A negative frame number counts from the end of the bank (-1 is the last)
 * and draws the frame standing on y, kept inside the right screen edge.
 */
public final class FrameSprite {
    public PngImage[] frames;

    public final void read(DataInputStream in) {
        frames = GameEngine.loadImages(in);
    }

    /**
     * Reads part of an image bank; see GameEngine.loadImages.
     */
    public final void readFrames(DataInputStream in, byte tintMode, int tintValue, int part, int parts, byte reserved) {
        frames = GameEngine.loadImages(in, false, tintMode, tintValue, frames, part, parts, false, reserved, false);
    }

    private PngImage frame(int frame) {
        if (frame < 0) {
            frame += frames.length;
        }
        return frames[frame];
    }

    public final int getWidth(int frame) {
        PngImage image = frame(frame);
        return image == null ? 0 : image.image.getWidth();
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        PngImage image = frame(frame);
        if (image == null) {
            return;
        }
        if (frame < 0) {
            y -= image.image.getHeight();
            x = Math.min(x, GameEngine.screenW - image.image.getWidth());
        }
        g.drawImage(image, x, y, 20);
    }

    /**
     * Tiles frame over the box, from its top or bottom edge and from its left or right edge.
     */
    public final void draw(Graphics g, int frame, int x, int y, int width, int height, boolean fromTop,
            boolean fromLeft) {
        PngImage image = frame(frame);
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        int tileW = image.image.getWidth();
        int tileH = image.image.getHeight();
        GameEngine.pushClip(g);
        GameEngine.clipRect(g, x, y, width, height);
        int startX = fromLeft ? x : x + width - (width + tileW - 1) / tileW * tileW;
        int startY = fromTop ? y : y + height - (height + tileH - 1) / tileH * tileH;
        for (int tileY = startY; tileY < y + height; tileY += tileH) {
            for (int tileX = startX; tileX < x + width; tileX += tileW) {
                g.drawImage(image, tileX, tileY, 20);
            }
        }
        GameEngine.popClip(g);
    }

    /**
     * Draws the frame when visible is set.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, boolean visible) {
        if (visible) {
            draw(g, frame, x, y);
        }
    }
}
