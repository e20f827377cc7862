package unnamed;

/**
 * A script-built screen or list. Rows have ids: script items keep their item id, rows added by
 * addItem get ids from -2 down and carry an action, and the screen's text is row 0 at the top.
 * Disabled rows cannot be selected; they are hidden, but for options (flag 1). Kind 1 screens
 * select rows; popups (kinds 2 to 4) show their text, scroll it with up and down, and resolve
 * select to their back action.
 */
public final class Menu {
    public int flags;
    public int fillMode;
    public int pushDepth;
    public int x;
    public int y;
    public int width;
    public int height;
    /** Shown rows that can be selected. */
    public int total;
    /** Position of the selection among them, from 1. */
    public int detailIndex;
    public short itemCount;
    /** Index of the selected row, -1 for none. */
    public short selectedIndex = -1;
    public short menuType;
    public short backAction;
    public short softLeft;
    public short softRight;
    public boolean refreshing;
    /** More rows above the visible part. */
    public boolean moreAbove;
    /** More rows below the visible part. */
    public boolean moreBelow;
    public boolean hasDetail;
    public boolean flagLast;
    public String title = "";
    public Font2 font;
    public String[] labels = new String[50];
    public short[] values = new short[50];
    private short[] actions = new short[50];
    /** Ids of the disabled rows, kept by id since rows may be reordered. */
    private short[] disabledIds = new short[50];
    private int disabledCount;
    private int[] rowTop = new int[50];
    private int[] rowHeight = new int[50];
    private boolean hasText;
    private short addedCount;
    private byte kind;
    private Sprite frame;
    private short titleElement = -1;
    private short listElement = -1;
    private short upElement = -1;
    private short downElement = -1;
    private boolean hasRect;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int minRowHeight;
    private int lineGap;
    private int scroll;
    private int contentHeight;
    private boolean wrapping = true;
    /** A row shown while refreshing, which takes the selection from a row hidden then. */
    private int shownNow = -1;
    private boolean active;
    private boolean closed;
    private static short[] bounds = new short[4];

    /**
     * Empties the menu back to its first state.
     */
    public final void clear() {
        setText(null);
        title = "";
        closed = false;
    }

    /**
     * Drops every row but the text.
     */
    public final void clearItems() {
        itemCount = (short) (hasText ? 1 : 0);
        disabledCount = 0;
        addedCount = 0;
    }

    public final void clearSlots() {
        clear();
    }

    /**
     * Takes no more keys; a new activate opens it again.
     */
    public final void close() {
        closed = true;
    }

    /**
     * Opens the menu with the first row selected and the list at its top.
     */
    public final void activate() {
        closed = false;
        selectedIndex = -1;
        scroll = 0;
        rebuild();
    }

    public final void setActive(boolean overGame) {
        active = overGame;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final byte getKind() {
        return kind;
    }

    public final int getFlags() {
        return flags;
    }

    public final Sprite getFrame() {
        return frame;
    }

    public final void setWrapping(boolean wraps) {
        wrapping = wraps;
    }

    public final void setBox(byte kind, Font2 font, String title, int unusedAnchor, int x, int y, int width, int height,
            int unusedColumns) {
        this.kind = kind;
        this.font = font;
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        hasRect = false;
    }

    /**
     * The area the rows go in; without it they use the frame's list element.
     */
    public final void setRect(int x, int y, int width, int height) {
        listX = x;
        listY = y;
        listW = width;
        listH = height;
        hasRect = true;
    }

    /**
     * The frame sprite drawn at the box, and its elements: the title, the list, the text (which
     * shares the list here), and the arrows shown when there is more above or below. -1 is none.
     */
    public final void setFrame(Sprite frame, short titleElement, short listElement, short unusedTextElement,
            short upElement, short downElement) {
        this.frame = frame;
        this.titleElement = titleElement;
        this.listElement = listElement;
        this.upElement = upElement;
        this.downElement = downElement;
    }

    /**
     * Smallest row height.
     */
    public final void setMinRowHeight(int height) {
        minRowHeight = height;
    }

    /**
     * How far up and down move a popup's text.
     */
    public final void setLineGap(int gap) {
        lineGap = gap;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces all rows with the text, or with nothing when it is empty.
     */
    public final void setText(String text) {
        itemCount = 0;
        disabledCount = 0;
        addedCount = 0;
        hasText = false;
        selectedIndex = -1;
        scroll = 0;
        if (text != null && text.length() > 0) {
            setItem(0, text);
            hasText = true;
        }
    }

    private int indexOf(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (values[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the label of row id, adding the row when there is none.
     */
    public final void setItem(int id, String label) {
        int index = indexOf(id);
        if (index < 0) {
            index = itemCount++;
            values[index] = (short) id;
            actions[index] = (short) id;
        }
        labels[index] = label;
    }

    public final void addItem(int unusedColumn, String label, short action) {
        setItem(-2 - addedCount++, label);
        actions[itemCount - 1] = action;
    }

    public final String getItem(int id) {
        int index = indexOf(id);
        return index < 0 ? null : labels[index];
    }

    public final void replaceItem(int id, String label) {
        int index = indexOf(id);
        if (index >= 0) {
            labels[index] = label;
        }
    }

    public final void removeItem(int id) {
        int index = indexOf(id);
        if (index < 0) {
            return;
        }
        for (int i = index; i < itemCount - 1; i++) {
            labels[i] = labels[i + 1];
            values[i] = values[i + 1];
            actions[i] = actions[i + 1];
        }
        itemCount--;
    }

    public final void setItemEnabled(int id, boolean on) {
        int index = indexOf(id);
        if (index < 0) {
            return;
        }
        if (refreshing && on && disabled(index)) {
            shownNow = index;
        }
        for (int i = 0; i < disabledCount; i++) {
            if (disabledIds[i] == id) {
                disabledIds[i] = disabledIds[--disabledCount];
            }
        }
        if (!on) {
            disabledIds[disabledCount++] = (short) id;
        }
    }

    private boolean disabled(int index) {
        for (int i = 0; i < disabledCount; i++) {
            if (disabledIds[i] == values[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disabled rows are hidden, except options, which stay in view.
     */
    private boolean shown(int index) {
        return !disabled(index) || (flags & 1) != 0;
    }

    /**
     * The id of the row at index; other numbers pass through unchanged.
     */
    public final int resolve(int index) {
        if (index >= 0 && index < itemCount) {
            return values[index];
        }
        return index;
    }

    /**
     * The action of an added row; -1 (no row selected) is the back action.
     */
    public final short resolveAction(short id) {
        if (id == -1) {
            return backAction;
        }
        int index = indexOf(id);
        return index < 0 ? -1 : actions[index];
    }

    private boolean selectable(int index) {
        return kind == 1 && !disabled(index) && !(hasText && index == 0);
    }

    /**
     * The id of the selected row, or -1.
     */
    public final int getSelected() {
        if (selectedIndex < 0 || selectedIndex >= itemCount) {
            return -1;
        }
        return values[selectedIndex];
    }

    /**
     * Selects row id.
     */
    public final void setSelection(int id) {
        int index = indexOf(id);
        if (index >= 0 && selectable(index)) {
            selectedIndex = (short) index;
            layout();
        }
    }

    /**
     * Moves the selection to the row before it that can be selected, or past the first row.
     */
    public final void scrollUp() {
        do {
            selectedIndex--;
        } while (selectedIndex >= 0 && !selectable(selectedIndex));
    }

    public final void resetScroll() {
        scroll = 0;
    }

    /**
     * Counts the rows that can be selected and lays the rows out again.
     */
    public final void rebuild() {
        total = 0;
        for (int i = 0; i < itemCount; i++) {
            if (selectable(i)) {
                total++;
            }
        }
        layout();
    }

    /**
     * Positions the frame at the box, so that its elements can be measured.
     */
    public final void prepare() {
        if (frame != null) {
            frame.setTransform(x, y, width, height);
        }
        layout();
    }

    /**
     * Nothing of the menu itself goes into the screen's background image: its frame is drawn
     * there by the engine.
     */
    public final void finishPaint() {}

    /**
     * Puts the list area in bounds. A popup's rows start below its title.
     */
    private void listArea() {
        if (kind != 1 && titleElement >= 0 && title.length() > 0) {
            frame.setTransform(x, y, width, height);
            frame.computeBounds(titleElement, bounds);
            int below = bounds[1] + bounds[3];
            bounds[0] = (short) listX;
            bounds[1] = (short) Math.max(listY, below);
            bounds[2] = (short) listW;
            bounds[3] = (short) (listY + listH - bounds[1]);
            return;
        }
        if (hasRect || frame == null || listElement < 0) {
            bounds[0] = (short) (hasRect ? listX : x);
            bounds[1] = (short) (hasRect ? listY : y);
            bounds[2] = (short) (hasRect ? listW : width);
            bounds[3] = (short) (hasRect ? listH : height);
            return;
        }
        frame.setTransform(x, y, width, height);
        frame.computeBounds(listElement, bounds);
    }

    private boolean asOption(int index) {
        return hasText && index == 0 && kind == 1 || (flags & 1) != 0;
    }

    /**
     * Measures the shown rows: an option's text with its spacing, other rows as the engine
     * measures them, each at least minRowHeight high.
     */
    public final void measure() {
        if (font == null) {
            return;
        }
        listArea();
        for (int i = 0; i < itemCount; i++) {
            int rowH = 0;
            if (shown(i)) {
                if (asOption(i)) {
                    rowH = font.textHeight(labels[i], bounds[2]) + font.spacing;
                } else {
                    rowH = GameEngine.measureText(this, i, bounds[2]);
                }
                rowH = Math.max(rowH, minRowHeight);
            }
            rowHeight[i] = rowH;
        }
    }

    /**
     * Stacks the rows and keeps the selected one in view.
     */
    public final void applyLayout() {
        int top = 0;
        for (int i = 0; i < itemCount; i++) {
            rowTop[i] = top;
            top += rowHeight[i];
        }
        contentHeight = top;
        listArea();
        int visible = bounds[3];
        if (kind == 1 && selectedIndex >= 0 && selectedIndex < itemCount) {
            if (rowTop[selectedIndex] < scroll) {
                scroll = rowTop[selectedIndex];
            } else if (rowTop[selectedIndex] + rowHeight[selectedIndex] > scroll + visible) {
                scroll = rowTop[selectedIndex] + rowHeight[selectedIndex] - visible;
            }
        }
        scroll = Math.max(0, Math.min(scroll, contentHeight - visible));
        moreAbove = scroll > 0;
        moreBelow = scroll + visible < contentHeight;
        detailIndex = 0;
        for (int i = 0; i <= selectedIndex && i < itemCount; i++) {
            if (selectable(i)) {
                detailIndex++;
            }
        }
    }

    /**
     * Measures and stacks the rows. A selection missing or on a hidden row moves to the row shown
     * in its place, or to the first row that can be selected.
     */
    public final void layout() {
        if (selectedIndex < 0 || selectedIndex >= itemCount || !selectable(selectedIndex)) {
            selectedIndex = -1;
            if (shownNow >= 0 && shownNow < itemCount && selectable(shownNow)) {
                selectedIndex = (short) shownNow;
            }
            for (int i = 0; i < itemCount && selectedIndex < 0; i++) {
                if (selectable(i)) {
                    selectedIndex = (short) i;
                }
            }
        }
        shownNow = -1;
        measure();
        applyLayout();
    }

    /**
     * Up and down (also keys 2 and 8) move the selection, or scroll a popup's text.
     */
    public final boolean handleKey(int key) {
        int step;
        if (key == 1 || key == 512) {
            step = -1;
        } else if (key == 2 || key == 32768) {
            step = 1;
        } else {
            return false;
        }
        if (closed) {
            return true;
        }
        if (kind != 1) {
            scroll += step * lineGap;
            applyLayout();
            return true;
        }
        int index = selectedIndex;
        for (int i = 0; i < itemCount; i++) {
            index += step;
            if (index < 0 || index >= itemCount) {
                if (!wrapping) {
                    return true;
                }
                index = index < 0 ? itemCount - 1 : 0;
            }
            if (selectable(index)) {
                selectedIndex = (short) index;
                break;
            }
        }
        layout();
        return true;
    }

    /**
     * Per-tick work: none, the rows only change on keys.
     */
    public final void tick(int delta) {}

    /**
     * Over a paused game the box gets a black edge.
     */
    public final void drawBackground(Graphics g) {
        if (active) {
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * Draws the frame, the rows in view (of a list only those wholly in view), the arrows when
     * there is more above or below, and the title.
     */
    public final void draw(Graphics g) {
        layout();
        if (frame != null) {
            frame.setTransform(x, y, width, height);
            frame.draw(g);
            if (moreAbove && upElement >= 0) {
                frame.drawPart(g, upElement);
            }
            if (moreBelow && downElement >= 0) {
                frame.drawPart(g, downElement);
            }
        }
        listArea();
        int left = bounds[0];
        int top = bounds[1];
        int areaW = bounds[2];
        int areaH = bounds[3];
        int textWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            if (shown(i) && !asOption(i)) {
                textWidth = Math.max(textWidth, GameEngine.font.stringWidth(labels[i]));
            }
        }
        textWidth = Math.min(textWidth, areaW);
        GameEngine.pushClip(g);
        for (int i = 0; i < itemCount; i++) {
            int rowY = top + rowTop[i] - scroll;
            if (!shown(i) || rowY + rowHeight[i] <= top || rowY >= top + areaH
                    || kind == 1 && (rowY < top || rowY + rowHeight[i] > top + areaH)) {
                continue;
            }
            int shownY = Math.max(rowY, top);
            int shownH = Math.min(rowY + rowHeight[i], top + areaH) - shownY;
            g.setClip(left, top, areaW, areaH);
            if (asOption(i)) {
                if (i == selectedIndex) {
                    GameEngine.getSprite(11).drawIn(g, left, rowY, areaW, rowHeight[i]);
                }
                GameEngine.drawOption(g, this, labels[i], left, rowY, areaW, rowHeight[i]);
            } else {
                GameEngine.drawRow(g, this, i, textWidth, left, rowY, areaW, shownY, shownH, i == selectedIndex);
            }
        }
        GameEngine.popClip(g);
        if (titleElement < 0) {
            return;
        }
        if (kind == 1) {
            GameEngine.drawLabel(g, this, title, frame);
        } else if (title.length() > 0) {
            frame.setTransform(x, y, width, height);
            frame.computeBounds(titleElement, bounds);
            font.drawBlock(g, title, bounds[0], bounds[1], bounds[2], bounds[3], (byte) 26);
        }
    }
}
