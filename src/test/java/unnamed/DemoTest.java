package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {
    /**
     * With Demo-Time the play time counts down: message 11 ends play, and after a restart with
     * the same record stores the game cannot be played again.
     */
    @Test
    public void timedDemoRunsOut() throws Exception {
        Player.newHome();
        String jad = Player.jad("timed.jad", "SHS09Demo: yes", "Demo-Time: 3");
        Player player = new Player(jad, "--rms", "file");
        player.toMainMenu("Sound off");
        assertTrue(player.shown(), player.shown().contains("[} Get the full game]"));
        player.startGame();
        Thread.sleep(4000);
        player.waitForScreen(11);
        player.exit();

        player = new Player(jad, "--rms", "file");
        player.waitForScreen(11);
        player.exit();
    }
}
