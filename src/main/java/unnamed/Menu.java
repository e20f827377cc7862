package unnamed;

public final class Menu {
    public int flags, fillMode, pushDepth, x, y, width, height, total, detailIndex;
    public short itemCount, selectedIndex, menuType, backAction, softLeft, softRight;
    public boolean refreshing, dirtyTop, dirtyBottom, hasDetail, flagLast;
    public String title;
    public Font2 font;
    public String[] labels = new String[50];
    public short[] values = new short[50];
    public void activate() {}
    public void addItem(int column, String label, short action) {}
    public void applyLayout() {}
    public void clear() {}
    public void clearItems() {}
    public void clearSlots() {}
    public void close() {}
    public void draw(Graphics g) {}
    public void drawBackground(Graphics g) {}
    public void finishPaint() {}
    public int getFlags() { return flags; }
    public Sprite getFrame() { return null; }
    public String getItem(int id) { return null; }
    public byte getKind() { return 0; }
    public int getSelected() { return 0; }
    public boolean handleKey(int key) { return false; }
    public void layout() {}
    public void measure() {}
    public int resolve(int index) { return 0; }
    public short resolveAction(short action) { return 0; }
    public void prepare() {}
    public void rebuild() {}
    public void resetScroll() {}
    public void scrollUp() {}
    public void setActive(boolean active) {}
    public void setBox(byte kind, Font2 font, String title, int a, int x, int y, int w, int h, int b) {}
    public void setItem(int id, String label) {}
    public void setItemEnabled(int id, boolean enabled) {}
    public void setKind(byte kind) {}
    public void setFrame(Sprite frame, short a, short b, short c, short d, short e) {}
    public void setRect(int x, int y, int w, int h) {}
    public void setScrollable(boolean on) {}
    public void setSelection(int index) {}
    public void setText(String text) {}
    public void setTitle(String title) {}
    public void setSpacing(int spacing) {}
    public void setLineGap(int gap) {}
    public void removeItem(int index) {}
    public void replaceItem(int index, String label) {}
    public void tick(int delta) {}
}
