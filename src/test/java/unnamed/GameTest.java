package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class GameTest {
    private Player player;

    private void start() throws Exception {
        player = new Player();
        player.toMainMenu("Sound off");
        player.startGame();
    }

    @After
    public void exit() throws Exception {
        player.exit();
    }

    /**
     * From the play list to the game-over message and back to the main menu: the long page
     * scrolls, the disabled option cannot be chosen, and the answers are scored.
     */
    @Test
    public void playsToTheEndWithKeys() throws Exception {
        start();
        player.playUntil(null);
        assertTrue(player.scrolled);
        assertEquals("Game over", player.get("headerText"));
        assertEquals("Score: 20. Best: 20. Games: 1.", player.get("bodyText"));
        player.press(Player.SELECT);
        player.waitForScreen(23);
    }

    /** Left alone, a time-limited question answers with the option lit. */
    @Test
    public void answersByTimeOut() throws Exception {
        start();
        player.playUntil("Quick!");
        Thread.sleep(6000);
        assertEquals("You followed it: a satellite! +2", player.get(null, player.page(), "message"));
    }

    /** Back opens the pause screen, and its continue returns to the same page. */
    @Test
    public void pausesAndContinues() throws Exception {
        start();
        player.press(Player.SELECT);
        Object page = player.page();
        String message = (String) player.get(null, page, "message");
        player.press(Player.BACK);
        player.waitForScreen(34);
        player.choose("Continue");
        assertEquals(-5, player.state());
        assertEquals(page, player.page());
        assertEquals(message, player.get(null, page, "message"));
    }
}
