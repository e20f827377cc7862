package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The gameplay bytecode machine. A screen record holds a string table and a code block; the
 * machine runs the code on a stack of shorts and stops at each call, which Engine2 carries out.
 *
 * Record layout: int body start (counted from the record start; 4 when the body follows at once,
 * larger when a pack index sits in between), then at the body: byte string count, that many UTF
 * strings, short code length, the code bytes.
 *
 * Code: one opcode byte, then its operands (big-endian). 0 end; 1 push short; 2 pop; 3 dup;
 * 4 jump to short (offset in the code); 5 pop and jump to short if zero; 6 call byte fn with byte
 * n arguments; 7 add; 8 equal; 9 less than. These three pop b, then a, and push a op b (a compare
 * pushes 1 or 0).
 *
 * state: 0 running, 1 a call is waiting (callId, callValue = argument count, the arguments below
 * stackTop with argument 1 deepest), 2 the call's result is in callValue and is pushed by the next
 * step, 3 ended, 4 end requested (call 28).
 */
public abstract class ScriptBase {
    public short state, callId, callValue;
    public short[] stack;
    public int stackTop;
    private String[] strings;
    private byte[] code;
    private int pc;
    private short[] data;

    /**
     * Pushes a new page of the given kind (Engine2 defines it).
     */
    public abstract QuestionScreen createDialog(byte variant);

    public void initialize() {
        stack = new short[64];
        clear();
    }

    /**
     * Empties the stack; nothing runs until the next load.
     */
    public void clear() {
        stackTop = 0;
        state = 3;
    }

    /**
     * Runs from the current position until the script ends (true) or makes a call (false). The
     * argument is not used; Engine2 passes -1.
     */
    public boolean step(int limit) {
        if (state >= 3) {
            return true;
        }
        if (state == 2) {
            stack[stackTop++] = callValue;
            state = 0;
        }
        while (true) {
            byte op = code[pc++];
            short a, b;
            switch (op) {
                case 0:
                    state = 3;
                    return true;
                case 1:
                    stack[stackTop++] = readShort();
                    break;
                case 2:
                    stackTop--;
                    break;
                case 3:
                    stack[stackTop] = stack[stackTop - 1];
                    stackTop++;
                    break;
                case 4:
                    pc = readShort();
                    break;
                case 5:
                    a = readShort();
                    if (stack[--stackTop] == 0) {
                        pc = a;
                    }
                    break;
                case 6:
                    callId = code[pc++];
                    callValue = code[pc++];
                    state = 1;
                    return false;
                default:
                    b = stack[--stackTop];
                    a = stack[stackTop - 1];
                    switch (op) {
                        case 7: a += b; break;
                        case 8: a = (short) (a == b ? 1 : 0); break;
                        default: a = (short) (a < b ? 1 : 0); break;
                    }
                    stack[stackTop - 1] = a;
                    break;
            }
        }
    }

    private short readShort() {
        pc += 2;
        return (short) ((code[pc - 2] << 8) | (code[pc - 1] & 0xff));
    }

    public String lookupString(int id) {
        return strings[id];
    }

    public void storeString(String text, short id) {
        strings[id] = text;
    }

    /**
     * Entries 0 and 1 stand for the extra record's leading int, so value n of its table is at
     * n + 2.
     */
    public short dataAt(short index) {
        return data[index];
    }

    /**
     * Reads a screen record and starts at the first instruction.
     */
    public void load(DataInputStream in) throws IOException {
        skipToBody(in);
        strings = new String[in.readUnsignedByte()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        code = new byte[in.readShort()];
        in.readFully(code);
        pc = 0;
        stackTop = 0;
        state = 0;
    }

    /**
     * Reads the screen's extra record (screen id + 50): at the body, a short count, then that many
     * shorts for dataAt. The int argument is not used.
     */
    public void loadExtra(DataInputStream in, int unused) throws IOException {
        skipToBody(in);
        data = new short[in.readShort() + 2];
        for (int i = 2; i < data.length; i++) {
            data[i] = in.readShort();
        }
    }

    private static void skipToBody(DataInputStream in) throws IOException {
        int skip = in.readInt() - 4;
        while ((skip = (int) (skip - in.skip(skip))) > 0) {}
    }

    /**
     * A new screen (not resumed) starts on a fresh page: mode 22 pushes an empty question page.
     */
    public void setMode(byte mode) {
        createDialog(mode);
    }
}
