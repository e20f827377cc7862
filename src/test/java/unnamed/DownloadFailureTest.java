/*
 * Checks that the download path ends on its failure message when nothing listens at the server
 * address the JAD gives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class DownloadFailureTest {
    /** With no server listening, the list request fails and its failure link shows message 2. */
    @Test
    public void showsTheFailureMessageWithoutAServer() throws Exception {
        // Binding port 0 takes a free port; closing it again leaves that port without a listener,
        // so the list request is refused.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Player player = new Player(Player.jad("offline.jad", "SHS09ServerURL: http://127.0.0.1:" + port + "/?"),
                "--rms", "memory");
        player.toMainMenu("Sound off");
        player.choose("Download");
        player.waitForScreen(13);
        player.waitForScreen(2);
        assertEquals("[The download failed.]", player.shown());
    }
}
