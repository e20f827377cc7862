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

    /** Without Demo-Time the demo starts with its time used up: message 11 follows loading. */
    @Test
    public void demoWithoutTimeEndsAtOnce() throws Exception {
        Player player = new Player(Player.jad("demo.jad", "SHS09Demo: yes"), "--rms", "memory");
        player.waitForScreen(11);
        player.exit();
    }
}
