package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game from its JAD in MicroEmulator, headless, and plays it through the canvas's
 * key callbacks. The MIDlet's classes live in the emulator's class loader, so they are read
 * by reflection.
 */
final class Player {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int SELECT = -5;
    static final int BACK = -8;

    private final ClassLoader loader;

    Player(String jad, String... options) throws Exception {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = new File("target", jad).toURI().toString();
        Headless.main(args);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * Keeps the record stores of the following starts in files under a new home folder, as
     * MicroEmulator does with "--rms file".
     */
    static void newHome() {
        System.setProperty("user.home", new File("target", "home-" + System.nanoTime()).getAbsolutePath());
    }

    /** Ends the MIDlet as its exit does. */
    void exit() throws Exception {
        loader.loadClass("com.ea.sdk.SDKMIDlet").getMethod("d").invoke(null);
        Thread.sleep(500);
    }

    /** Starts the built game with record stores in memory. */
    Player() throws Exception {
        this("game.jad", "--rms", "memory");
    }

    /** Writes target/NAME: the built JAD with more properties, each "Key: value". */
    static String jad(String name, String... properties) throws Exception {
        FileWriter out = new FileWriter(new File("target", name));
        out.write(new String(Files.readAllBytes(new File("target", "game.jad").toPath()), "ISO-8859-1"));
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        return name;
    }

    Object get(String type, Object target, String name) throws Exception {
        Class<?> c = target == null ? loader.loadClass("unnamed." + type) : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A static field of the engine. */
    Object get(String name) throws Exception {
        return get("o", null, name);
    }

    Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    int state() throws Exception {
        return ((Number) get("state")).intValue();
    }

    /** The id of the screen on top of the menu stack, or -1. */
    int screen() throws Exception {
        int top = ((Number) get("stackTop")).intValue();
        return top < 0 ? -1 : ((short[]) get("screenStack"))[top];
    }

    Object menu() throws Exception {
        return ((Object[]) get("screens"))[screen()];
    }

    /** The labels of the rows shown on the current screen. */
    String shown() throws Exception {
        Object menu = menu();
        String[] labels = (String[]) get(null, menu, "labels");
        boolean[] enabled = (boolean[]) get(null, menu, "enabled");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < ((Number) get(null, menu, "itemCount")).intValue(); i++) {
            if (enabled[i]) {
                text.append('[').append(labels[i]).append(']');
            }
        }
        return text.toString();
    }

    String selected() throws Exception {
        Object menu = menu();
        return ((String[]) get(null, menu, "labels"))[((Number) get(null, menu, "selectedIndex")).intValue()];
    }

    /** Presses and releases a key as the device reports it, then lets the game take it. */
    void press(int code) throws Exception {
        Object canvas = get("GameCanvas", null, "instance");
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = canvas.getClass().getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, code);
            Thread.sleep(60);
        }
        Thread.sleep(300);
    }

    /** Moves down to the row and selects it. */
    void choose(String label) throws Exception {
        for (int i = 0; i < 10 && !label.equals(selected()); i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Waits up to 10 s for the screen to be on top in state -3, painted and taking keys. */
    void waitForScreen(int id) throws Exception {
        for (int i = 0; i < 100 && !(state() == -3 && screen() == id && (Boolean) get("paintDone")
                && ((Number) get("step")).intValue() > 1); i++) {
            Thread.sleep(100);
        }
        if (screen() != id) {
            throw new AssertionError("screen " + screen() + " in state " + state() + " instead of " + id);
        }
    }
}
