package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveContinueTest {
    private Player player;

    @After
    public void exit() throws Exception {
        player.exit();
    }

    private void startToMenu() throws Exception {
        player = new Player("game.jad", "--rms", "file");
        player.toMainMenu("Sound off");
    }

    /** Leaves the MIDlet at the first question of a new game. */
    private void leaveAGame() throws Exception {
        Player.newHome();
        startToMenu();
        player.startGame();
        player.playUntil("Question 1");
        player.exit();
        startToMenu();
        assertTrue(player.shown(), player.shown().startsWith("[Continue]"));
    }

    /**
     * After a restart, continue brings back the same page with its values and properties, and
     * the game plays on to its end.
     */
    @Test
    public void continuesAfterARestart() throws Exception {
        leaveAGame();
        player.choose("Continue");
        player.waitForScreen(34);
        player.choose("Continue");
        assertEquals(-5, player.state());
        Object page = player.page();
        assertEquals("Question 1", player.get(null, page, "title"));
        assertEquals("stargazer", player.call(null, "GameEngine", "getStringMap", "$guest"));
        player.playUntil(null);
        assertEquals("Score: 20. Best: 20. Games: 1.", player.get("bodyText"));
    }

    /** A resume set that cannot be read shows message 4, and continue is not offered again. */
    @Test
    public void dropsADamagedResumeSet() throws Exception {
        leaveAGame();
        RecordStore store = RecordStore.openRecordStore("1~0", false);
        store.setRecord(1, store.getRecord(1), 0, 16);
        store.closeRecordStore();
        player.choose("Continue");
        player.waitForScreen(4);
        player.press(Player.SELECT);
        player.waitForScreen(23);
        assertFalse(player.shown().contains("Continue"));
    }
}
