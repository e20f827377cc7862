package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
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
    /** Set when playUntil saw a page scrolled on. */
    boolean scrolled;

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
        return get("GameEngine", null, name);
    }

    Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Calls a static method of the game's class that takes one String. */
    Object call(Object unused, String type, String name, String argument) throws Exception {
        return loader.loadClass("unnamed." + type).getMethod(name, String.class).invoke(null, argument);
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
        Method shown = menu.getClass().getDeclaredMethod("shown", int.class);
        shown.setAccessible(true);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < ((Number) get(null, menu, "itemCount")).intValue(); i++) {
            if ((Boolean) shown.invoke(menu, i)) {
                text.append('[').append(labels[i]).append(']');
            }
        }
        return text.toString();
    }

    String selected() throws Exception {
        Object menu = menu();
        return ((String[]) get(null, menu, "labels"))[((Number) get(null, menu, "selectedIndex")).intValue()];
    }

    /** The top page of the game, or null. */
    Object page() throws Exception {
        return loader.loadClass("unnamed.GameEngine").getMethod("currentPage").invoke(null);
    }

    /** From the main menu, starts the built-in game and waits for its first page to show. */
    void startGame() throws Exception {
        choose("Play");
        waitForScreen(25);
        press(SELECT);
        press(SELECT);
        for (int i = 0; i < 100 && !(state() == -5 && ((Number) get("phase")).intValue() == 0); i++) {
            Thread.sleep(100);
        }
    }

    private boolean asking() throws Exception {
        return (Boolean) get("QuestionScreen", null, "active") && get(null, page(), "menu") != null;
    }

    /**
     * Plays with select until a page has the title (or the game-over message shows): answers
     * each question with its right option, waiting for it when the highlight moves by itself, and
     * continues the pause the script opens.
     */
    void playUntil(String title) throws Exception {
        for (int i = 0; i < 80 && !(state() == -3 && screen() == 10); i++) {
            if (state() == -3) {
                assertEquals(34, screen());
                choose("Continue");
                continue;
            }
            Object page = page();
            if (title != null && title.equals(get(null, page, "title"))) {
                return;
            }
            if (!asking()) {
                scrolled |= ((Number) get("QuestionScreen", null, "scrollOffset")).intValue() > 0;
                press(Player.SELECT);
                continue;
            }
            Object menu = get(null, page, "menu");
            String[] labels = (String[]) get(null, menu, "labels");
            String options = Arrays.asList(labels).toString();
            String wanted = options.contains("Polaris") ? "Polaris" : options.contains("Meteor") ? "Meteor"
                    : options.contains("The Sun") ? "The Sun" : "Follow it";
            for (int j = 0; j < 400 && !wanted.equals(labels[(Short) get(null, menu, "selectedIndex")]); j++) {
                if ((Boolean) get("QuestionScreen", null, "autoAdvance")) {
                    Thread.sleep(20);
                } else {
                    press(Player.DOWN);
                    assertFalse("The Moon".equals(labels[(Short) get(null, menu, "selectedIndex")]));
                }
            }
            press(Player.SELECT);
            Thread.sleep(2000);
        }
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

    /** Answers the sound prompt that follows loading and waits for the main menu. */
    void toMainMenu(String sound) throws Exception {
        waitForScreen(22);
        choose(sound);
        waitForScreen(23);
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
