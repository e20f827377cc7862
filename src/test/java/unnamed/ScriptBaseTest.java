package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The script machine's rules, driven the way Engine2 drives it.
 */
public class ScriptBaseTest {
    private static final class Machine extends ScriptBase {
        Machine() {
            initialize();
        }

        public QuestionScreen createDialog(byte variant) {
            return null;
        }
    }

    /** A record: its body starts after `skip` bytes of pack index, then strings and code. */
    private static DataInputStream record(int skip, String[] strings, int... code) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(4 + skip);
        out.write(new byte[skip]);
        out.writeByte(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
        out.writeShort(code.length);
        for (int b : code) {
            out.writeByte(b);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** Answers the waiting call as Engine2.setResult does. */
    private static void answer(Machine m, int value) {
        m.stackTop -= m.callValue;
        m.callValue = (short) value;
        m.state = 2;
    }

    @Test
    public void callsJumpsAndArithmetic() throws Exception {
        Machine m = new Machine();
        // push 2, push 3, add, push 5, eq, jz 28, push 7, push 5, push 9, lt, call 15 with 2 args,
        // pop, (28) push 4, call 16 with 1 arg, push 1, add, end
        m.load(record(0, new String[0], 1, 0, 2, 1, 0, 3, 7, 1, 0, 5, 8, 5, 0, 28, 1, 0, 7, 1, 0, 5, 1, 0, 9, 9, 6,
                15, 2, 2, 1, 0, 4, 6, 16, 1, 1, 0, 1, 7, 0));
        assertFalse(m.step(-1));
        assertEquals(1, m.state);
        assertEquals(15, m.callId);
        assertEquals(2, m.callValue);
        assertEquals(7, m.stack[m.stackTop - 2]);
        assertEquals(1, m.stack[m.stackTop - 1]);
        answer(m, 0);
        assertFalse(m.step(-1));
        assertEquals(16, m.callId);
        assertEquals(4, m.stack[m.stackTop - 1]);
        answer(m, 41);
        assertTrue(m.step(-1));
        assertEquals(1, m.stackTop);
        assertEquals(42, m.stack[0]);
        assertTrue(m.step(-1));

        m.load(record(0, new String[0], 1, 0, 1, 1, 0, 2, 8, 5, 0, 13, 6, 15, 0, 6, 16, 0, 0));
        assertFalse(m.step(-1));
        assertEquals("a false compare jumps over the call", 16, m.callId);
        m.state = 4;
        assertTrue(m.step(-1));
    }

    @Test
    public void stringsAndDataOfARecordInAPack() throws Exception {
        Machine m = new Machine();
        m.load(record(11, new String[] {"Vega", ""}, 0));
        assertEquals("Vega", m.lookupString(0));
        m.storeString("Polaris", (short) 1);
        assertEquals("Polaris", m.lookupString(1));
        assertTrue(m.step(-1));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(4);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(-1);
        m.loadExtra(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(-1, m.dataAt((short) 3));
    }
}
