package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class DownloadTest {
    /**
     * Against the stand-in server (stubs/server.py): the list shows its packs, a chosen pack is
     * stored and leaves the list, plays from the play list to its own end, and is deleted.
     */
    @Test
    public void downloadsPlaysAndDeletesAPack() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Process server = new ProcessBuilder("python3", "stubs/server.py", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(new File("target", "server.log")).start();
        try {
            for (int i = 0; i < 50; i++) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            Player player = new Player(Player.jad("download.jad", "SHS09ServerURL: http://127.0.0.1:" + port + "/?"),
                    "--rms", "memory");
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
        } finally {
            server.destroy();
        }
    }
}
