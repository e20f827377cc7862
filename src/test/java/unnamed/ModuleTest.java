package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModuleTest {
    /**
     * The main menu's Help opens the module behind state -10; its pages follow the keys, its
     * sound setting is kept, back returns to the main menu, and after a restart the item that
     * tests flag bit 2 follows that setting.
     */
    @Test
    public void opensBrowsesAndLeavesTheModule() throws Exception {
        Player.newHome();
        Player player = new Player("game.jad", "--rms", "file");
        player.toMainMenu("Sound off");
        assertTrue(player.shown().contains("[Sound test]"));
        player.choose("Help");
        assertEquals(-10, player.state());
        Object module = player.get("menu");
        player.press(Player.DOWN);
        player.press(Player.DOWN);
        player.press(Player.DOWN);
        assertEquals(2, player.get(null, module, "page"));
        player.press(Player.SELECT);
        assertFalse((Boolean) player.call(module, "soundEnabled"));
        player.press(Player.UP);
        assertEquals(1, player.get(null, module, "page"));
        player.press(Player.BACK);
        player.waitForScreen(23);
        player.exit();

        player = new Player("game.jad", "--rms", "file");
        player.toMainMenu("Sound off");
        assertFalse(player.shown().contains("[Sound test]"));
    }
}
