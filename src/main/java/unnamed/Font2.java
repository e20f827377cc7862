package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A text face read from a font resource: the lcdui face, style and size, then the colour. Text
 * wraps at spaces, breaks at '\n', and an alias character switches to another Font2 for the
 * rest of the string. Anchor bit 2 centres each line, bit 8 centres the block vertically.
 */
public final class Font2 {
    public int spacing;
    public int lineHeight;
    /** Height of the last text drawn or measured by drawRange. */
    public int lastHeight;
    /** Draws a dark shadow under the text. */
    public boolean shadow = true;
    /** Set by drawRange when the text's last line was reached. */
    public boolean ready;
    private Font face;
    private int color;
    private Font2[] aliases = new Font2[0];
    private char[] aliasChars = new char[0];

    public final void load(DataInputStream in) throws IOException {
        face = Font.getFont(in.readByte(), in.readByte(), in.readByte());
        color = in.readInt();
        lineHeight = face.getHeight();
    }

    public final void setAlias(Font2 font, char c) {
        Font2[] fonts = new Font2[aliases.length + 1];
        char[] chars = new char[fonts.length];
        System.arraycopy(aliases, 0, fonts, 0, aliases.length);
        System.arraycopy(aliasChars, 0, chars, 0, aliases.length);
        fonts[aliases.length] = font;
        chars[aliases.length] = c;
        aliases = fonts;
        aliasChars = chars;
    }

    /**
     * The font that an alias character switches to, or null for an ordinary character.
     */
    private Font2 aliasFor(char c) {
        for (int i = 0; i < aliasChars.length; i++) {
            if (aliasChars[i] == c) {
                return aliases[i];
            }
        }
        return null;
    }

    public final int stringWidth(String text) {
        return drawLine(null, text, 0, 0);
    }

    public final int rowHeight() {
        return lineHeight + spacing;
    }

    public final int textHeight(String text, int width) {
        return linesHeight(wrap(text, width).size());
    }

    private int linesHeight(int lines) {
        return lines <= 0 ? 0 : lines * rowHeight() - spacing;
    }

    public final void draw(Graphics g, String text, int x, int y) {
        drawLine(g, text, x, y);
    }

    public final void drawWrapped(Graphics g, String text, int x, int y, int width, short anchor) {
        drawRange(g, text, x, y, width, anchor, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Draws the wrapped lines from firstLine on, as many whole lines as fit in height and at most
     * maxLines, and returns the height they take. A null Graphics only measures.
     */
    public final int drawRange(Graphics g, String text, int x, int y, int width, short anchor, int height,
            int firstLine, int maxLines) {
        Vector lines = wrap(text, width);
        int count = 0;
        int line = firstLine;
        while (line < lines.size() && count < maxLines && linesHeight(count + 1) <= height) {
            String row = (String) lines.elementAt(line);
            int left = x;
            if ((anchor & 2) != 0) {
                left += (width - stringWidth(row)) / 2;
            }
            if (g != null) {
                drawLine(g, row, left, y + count * rowHeight());
            }
            count++;
            line++;
        }
        ready = line >= lines.size();
        lastHeight = linesHeight(count);
        return lastHeight;
    }

    public final int drawBlock(Graphics g, String text, int x, int y, int width, int height, byte anchor) {
        int top = y;
        if ((anchor & 8) != 0) {
            top += (height - textHeight(text, width)) / 2;
        }
        return drawRange(g, text, x, top, width, anchor, height, 0, Integer.MAX_VALUE);
    }

    /**
     * Splits at '\n' and wraps at spaces; a word wider than the width gets a line of its own.
     */
    private Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int end;
        do {
            end = text.indexOf('\n', start);
            String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
            String line = null;
            int wordStart = 0;
            while (wordStart <= paragraph.length()) {
                int wordEnd = paragraph.indexOf(' ', wordStart);
                if (wordEnd < 0) {
                    wordEnd = paragraph.length();
                }
                String word = paragraph.substring(wordStart, wordEnd);
                String longer = line == null ? word : line + " " + word;
                if (line != null && stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            start = end + 1;
        } while (end >= 0);
        return lines;
    }

    /**
     * Draws one line, switching fonts at alias characters, and returns its width. A null Graphics
     * only measures.
     */
    private int drawLine(Graphics g, String text, int x, int y) {
        Font2 current = this;
        int left = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Font2 alias = aliasFor(c);
            if (alias != null) {
                current = alias;
                continue;
            }
            if (g != null) {
                g.g.setFont(current.face);
                if (shadow) {
                    g.g.setColor(0);
                    g.g.drawChar(c, left + 1, y + 1, 20);
                }
                g.g.setColor(current.color);
                g.g.drawChar(c, left, y, 20);
            }
            left += current.face.charWidth(c);
        }
        return left - x;
    }
}
