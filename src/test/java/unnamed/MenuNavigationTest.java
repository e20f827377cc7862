/*
 * Walks the main menu by keys: About and back, toggling sound, the play list and back, then Exit,
 * checking labels, selection and the sound player on the way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuNavigationTest {
    /**
     * Select, back and up/down move through the script's screens: the about popup shows the
     * JAD's version, the sound item follows the setting, and exit ends the MIDlet.
     */
    @Test
    public void movesThroughTheScriptScreens() throws Exception {
        Player player = new Player();
        player.toMainMenu("Sound on");
        assertEquals("[Play][Download][Delete][Help][Sound test][Sound: on][Info][About][Exit]", player.shown());
        assertTrue((Boolean) player.call(player.get("soundPlayer"), "isSoundOn"));

        player.choose("About");
        player.waitForScreen(15);
        assertTrue(player.shown(), player.shown().contains("Version 1.0.0\n"));
        player.press(Player.BACK);
        player.waitForScreen(23);

        // The selection is still on About after returning from it, so two ups go About, Info,
        // Sound: on.
        player.press(Player.UP);
        player.press(Player.UP);
        assertEquals("Sound: on", player.selected());
        // Selecting the sound row swaps its label in place: the row order and the selection stay,
        // and the sound player switches off.
        player.press(Player.SELECT);
        assertEquals("[Play][Download][Delete][Help][Sound test][Sound: off][Info][About][Exit]", player.shown());
        assertEquals("Sound: off", player.selected());
        assertFalse((Boolean) player.call(player.get("soundPlayer"), "isSoundOn"));

        player.choose("Play");
        player.waitForScreen(25);
        assertEquals("[Observatory night]", player.shown());
        player.press(Player.BACK);
        player.waitForScreen(23);

        player.choose("Exit");
        // The pause gives exit time to finish before state -2 and the host's running flag are
        // read.
        Thread.sleep(1500);
        assertEquals(-2, player.state());
        assertFalse((Boolean) player.get("AppHost", player.get("AppHost", null, "instance"), "running"));
    }
}
