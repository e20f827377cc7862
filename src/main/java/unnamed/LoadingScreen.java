package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The module behind state -10: a few pages of text read from data resource 1, one of them with a
 * sound on/off row. Left/up and right/down turn the pages, select switches the sound on the page
 * that has the row, and back ends the module. The sound setting is kept in the record store
 * "module" (record 1, one byte 1 or 0), so the next module built reads it back; without a stored
 * setting the default from the data is used.
 */
public final class LoadingScreen {
    private static final String STORE = "module";
    private int width;
    private int height;
    private String footer;
    private String[] titles;
    private String[][] lines;
    private boolean[] hasSound;
    private String[] soundOnText;
    private String[] soundOffText;
    /**
     * Slots: 0 text lines, 1 title, 2 setting row, 3 footer, 4 page number.
     */
    private Font[] fonts;
    private int page;
    private boolean ready;
    private boolean sound;

    public LoadingScreen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the default sound setting, the footer and the pages (layout in tools/module.py), then
     * the stored sound setting if there is one. Closes the stream. On a read error the pages read
     * so far are kept.
     */
    public void load(DataInputStream in) {
        try {
            sound = in.readByte() != 0;
            footer = in.readUTF();
            int count = in.readByte();
            titles = new String[count];
            lines = new String[count][];
            hasSound = new boolean[count];
            soundOnText = new String[count];
            soundOffText = new String[count];
            for (int i = 0; i < count; i++) {
                titles[i] = in.readUTF();
                hasSound[i] = in.readByte() != 0;
                lines[i] = new String[in.readByte()];
                for (int j = 0; j < lines[i].length; j++) {
                    lines[i][j] = in.readUTF();
                }
                if (hasSound[i]) {
                    soundOnText[i] = in.readUTF();
                    soundOffText[i] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e1) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, false);
            sound = store.getRecord(1)[0] != 0;
        } catch (Exception e1) {}
        close(store);
    }

    public void setFonts(Object[] list) {
        fonts = new Font[list.length];
        for (int i = 0; i < list.length; i++) {
            fonts[i] = (Font) list[i];
        }
    }

    /**
     * Shows the first page.
     */
    public void start() {
        page = 0;
        ready = true;
    }

    /**
     * Draws the current page over the whole screen: title bar with the page number, text lines,
     * the sound row if the page has one, and the footer.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(Image2.colors[0]);
        g.fillRect(0, 0, width, height);
        int barHeight = fonts[1].getHeight() + 4;
        g.setColor(Image2.colors[1]);
        g.fillRect(0, 0, width, barHeight);
        String number = new StringBuffer().append(page + 1).append('/').append(titles.length).toString();
        int numberWidth = fonts[4].stringWidth(number);
        Image2.drawText(titles[page], fonts[1], 4, 2, width - numberWidth - 12);
        Image2.drawText(number, fonts[4], width - numberWidth - 4, 2, numberWidth);
        int y = barHeight + 4;
        for (int i = 0; i < lines[page].length; i++) {
            Image2.drawText(lines[page][i], fonts[0], 4, y, width - 8);
            y += fonts[0].getHeight();
        }
        if (hasSound[page]) {
            int rowHeight = fonts[2].getHeight() + 4;
            y += 4;
            g.setColor(Image2.colors[2]);
            g.fillRect(4, y, width - 8, rowHeight);
            g.setColor(Image2.colors[3]);
            g.drawRect(4, y, width - 9, rowHeight - 1);
            Image2.drawText(sound ? soundOnText[page] : soundOffText[page], fonts[2], 8, y + 2, width - 16);
        }
        int footerY = height - fonts[3].getHeight() - 2;
        g.setColor(Image2.colors[3]);
        g.drawLine(0, footerY - 2, width - 1, footerY - 2);
        Image2.drawText(footer, fonts[3], 4, footerY, width - 8);
    }

    /**
     * Keys as GameEngine maps them: 1 up and 4 left go to the previous page, 2 down and 8 right to the next
     * one, 16 select switches the sound on a page with the sound row and stores it, 524288 back
     * ends the module.
     */
    public void handleKey(int key) {
        switch (key) {
            case 1:
            case 4:
                if (page > 0) {
                    page--;
                }
                break;
            case 2:
            case 8:
                if (page < titles.length - 1) {
                    page++;
                }
                break;
            case 16:
                if (hasSound[page]) {
                    sound = !sound;
                    saveSound();
                }
                break;
            case 524288:
                ready = false;
                break;
            default:
                break;
        }
    }

    /**
     * True from start until back is pressed.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Runs once per tick while the module is ready. The pages change only on keys, so there is
     * nothing to do between them.
     */
    public void update() {}

    public boolean soundEnabled() {
        return sound;
    }

    /**
     * Writes the sound setting as record 1 of the store, adding the record the first time.
     */
    private void saveSound() {
        RecordStore store = null;
        try {
            byte[] record = new byte[] {(byte) (sound ? 1 : 0)};
            if ((store = RecordStore.openRecordStore(STORE, true)).getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
        } catch (Exception e1) {}
        close(store);
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {}
        }
    }
}
