package unnamed;

// TODO issue 5
public final class AudioPlayer {
    public void request(String url) {}
    public void update(int delta) {}
    public int state() { return 5; }
    public byte[] readData() { return null; }
    public void stop() {}
    public void release() {}
}
