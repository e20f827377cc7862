package unnamed;

// TODO issue 6
public final class LoadingScreen {
    public LoadingScreen(int width, int height) {}
    public void load(Object data) {}
    public void setFonts(Object[] fonts) {}
    public void start() {}
    public void paint(Graphics g) {}
    public void handleKey(int key) {}
    public boolean isReady() { return false; }
    public void update() {}
    public boolean soundEnabled() { return false; }
}
