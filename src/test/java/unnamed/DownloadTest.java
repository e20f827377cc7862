package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest {
    private Process server;
    private String jad;

    /** Starts the stand-in server (stubs/server.py) on a free port, and a JAD that points at it. */
    @Before
    public void startServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new ProcessBuilder("python3", "stubs/server.py", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(new File("target", "server.log")).start();
        for (int i = 0; i < 50; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        jad = Player.jad("download.jad", "SHS09ServerURL: http://127.0.0.1:" + port + "/?");
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /**
     * Against the stand-in server (stubs/server.py): the list shows its packs, a chosen pack is
     * stored and leaves the list, plays from the play list to its own end, and is deleted.
     */
    @Test
    public void downloadsPlaysAndDeletesAPack() throws Exception {
        Player player = new Player(jad, "--rms", "memory");
        player.toMainMenu("Sound off");

        player.choose("Download");
        player.waitForScreen(32);
        assertEquals("[Moon night][Comet hunt]", player.shown());
        player.choose("Moon night");
        player.waitForScreen(14);
        player.waitForScreen(32);
        assertEquals("[Comet hunt]", player.shown());
        player.press(Player.BACK);
        player.waitForScreen(23);

        player.choose("Play");
        player.waitForScreen(25);
        assertTrue(player.shown(), player.shown().endsWith("][Moon night]"));
        player.choose("Moon night");
        player.playUntil(null);
        player.waitForScreen(10);
        // 5 points come from the pack's second screen, 10 more from the right answer.
        assertEquals("[Moon night: 15 points.]", player.shown());
        player.press(Player.SELECT);
        player.waitForScreen(23);

        player.choose("Delete");
        player.waitForScreen(29);
        assertEquals("[Choose a game to delete.][Moon night]", player.shown());
        player.choose("Moon night");
        player.waitForScreen(30);
        assertEquals("Moon night", player.get(null, player.menu(), "title"));
        player.choose("Delete");
        player.waitForScreen(29);
        assertEquals("[Choose a game to delete.]", player.shown());
        assertEquals(0, ((Number) player.get("slotCount")).intValue());
        player.exit();
    }

    /**
     * When set 0 cannot be written after a download, the new pack is removed again, also where
     * it sorts before a pack stored earlier, which stays.
     */
    @Test
    public void aFailedSaveRemovesTheNewPackOnly() throws Exception {
        Player.newHome();
        Player player = new Player(jad, "--rms", "file");
        player.toMainMenu("Sound off");
        player.choose("Download");
        player.waitForScreen(32);
        player.choose("Comet hunt");
        player.waitForScreen(14);
        player.waitForScreen(32);
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-Game");
        // Set 0's file becomes a folder, so the store cannot be written.
        assertTrue(new File(suite, "0~0.rs").delete());
        assertTrue(new File(suite, "0~0.rs/full").mkdirs());
        player.choose("Moon night");
        player.waitForScreen(2);
        assertEquals(1, ((Number) player.get("slotCount")).intValue());
        assertEquals("Comet hunt", ((String[]) player.get("slotLabels"))[0]);
        assertTrue(new File(suite, "2~0.rs").exists());
        assertFalse(new File(suite, "3~0.rs").exists());
        player.exit();
    }
}
