package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    /**
     * Loading reads every start-up pack, the sound prompt follows, and choosing sound off reaches
     * the main menu, which then offers to switch sound on; its music is started with the sound
     * off, so it stays silent.
     */
    @Test
    public void startsThroughTheSoundPromptToTheMainMenu() throws Exception {
        Player player = new Player();
        for (int i = 0; i < 50 && player.get("background") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, player.state());
        assertNotNull(player.get("background"));
        player.waitForScreen(22);
        assertEquals("[Play with sound?][Sound on][Sound off]", player.shown());
        player.choose("Sound off");
        player.waitForScreen(23);
        assertEquals("[Play][Download][Delete][Help][Sound test][Sound: off][Info][About][Exit]", player.shown());
        Thread.sleep(500);
        assertTrue((Boolean) player.get("menuMusicStarted"));
        assertFalse((Boolean) player.call(player.get("soundPlayer"), "isSoundOn"));
    }
}
