package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The script machine's rules, run by Engine2 as the game runs a screen; what a script computes is
 * stored in the engine's flags.
 */
public class ScriptBaseTest {
    @BeforeClass
    public static void start() throws Exception {
        // The game runs in this class loader, so the engine's calls reach its MIDlet and display;
        // once loading is done, nothing else touches the flags.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.AppHost"});
        for (int i = 0; i < 100 && GameEngine.state != -3; i++) {
            Thread.sleep(100);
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

    @Test
    public void callsJumpsAnswersAndEnd() throws Exception {
        Engine2 engine = new Engine2();
        // flag 900 = (2 + 3 == 5) + (5 < 9); a false compare jumps over flag 901 = 1;
        // flag 902 = (call 14 halts: its answer) + flag 900; call 28 ends it before flag 903 = 1
        engine.load(record(0, new String[] {"Game over", "Well done"}, 1, 3, -124, 1, 0, 2, 1, 0, 3, 7, 1, 0, 5, 8,
                1, 0, 5, 1, 0, 9, 9, 7, 6, 15, 2, 2, 1, 0, 1, 1, 0, 2, 8, 5, 0, 46, 1, 3, -123, 1, 0, 1, 6, 15, 2, 2,
                1, 3, -122, 1, 0, 0, 6, 14, 1, 1, 3, -124, 6, 16, 1, 7, 6, 15, 2, 2, 1, 0, 0, 1, 0, 1, 6, 28, 2, 1, 3,
                -121, 1, 0, 1, 6, 15, 2, 2, 0));
        assertFalse(engine.run());
        assertEquals(2, GameEngine.getFlagValue(0, 900));
        assertEquals(0, GameEngine.getFlagValue(0, 901));
        assertFalse("a halted script waits for its answer", engine.run());
        engine.setResult(40);
        assertTrue(engine.run());
        assertEquals(42, GameEngine.getFlagValue(0, 902));
        assertEquals("Game over", GameEngine.headerText);
        assertEquals(0, GameEngine.getFlagValue(0, 903));
        assertEquals(0, engine.stackTop);
    }

    @Test
    public void stringsAndDataOfARecordInAPack() throws Exception {
        Engine2 engine = new Engine2();
        // flag 910 = length of string 0; call 25 stores value 1 of the extra record in flag (5, 636);
        // flag 911 = length of string 1 formatted with 12 into temporary slot 9 (argument -10)
        engine.load(record(11, new String[] {"Vega", "%d stars"}, 1, 3, -114, 1, 0, 0, 6, 4, 1, 6, 15, 2, 2, 1, 0,
                5, 1, 0, 1, 6, 25, 2, 2, 1, 3, -113, 1, -1, -10, 1, 0, 1, 1, 0, 12, 6, 5, 3, 6, 4, 1, 6, 15, 2, 2,
                0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(4);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(-1);
        engine.loadExtra(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertTrue(engine.run());
        assertEquals(4, GameEngine.getFlagValue(0, 910));
        assertEquals(-1, GameEngine.getFlagValue(5, 636));
        assertEquals(8, GameEngine.getFlagValue(0, 911));
    }

    /** Call 12 with a limit of 0 asks a question without a time limit, which waits for its answer. */
    @Test
    public void aQuestionWithoutLimitWaits() throws Exception {
        Engine2 engine = new Engine2();
        QuestionScreen page = engine.createDialog((byte) 22);
        // call 12 "Which?" 0 0, then call 13 adds "Vega" (the right one) and "Mars"
        engine.load(record(0, new String[] {"Which?", "Vega", "Mars"}, 1, 0, 0, 1, 0, 0, 1, 0, 0, 6, 12, 3, 2,
                1, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0, 1, 6, 13, 4, 2, 1, 0, 2, 1, 0, 0, 1, 0, 1, 1, 0, 0, 6, 13, 4, 2, 0));
        assertTrue(engine.run());
        page.paint(GameEngine.offscreenGraphics);
        page.tick(2100);
        page.tick(2100);
        assertFalse(page.isPending());
    }
}
