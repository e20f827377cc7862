package unnamed;

import java.io.DataInputStream;

// TODO issue 3
public abstract class ScriptBase {
    public short state, callId, callValue;
    public short[] stack = new short[64];
    public int stackTop;
    public void initialize() {}
    public void clear() {}
    public boolean step(int limit) { return true; }
    public String lookupString(int id) { return ""; }
    public void storeString(String text, short id) {}
    public short dataAt(short index) { return 0; }
    public void load(DataInputStream in) {}
    public void loadExtra(DataInputStream in, int unused) {}
    public void setMode(byte mode) {}
}
