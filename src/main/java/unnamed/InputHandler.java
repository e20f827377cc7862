package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound: plays the WAV resources by id through MMAPI while sound is on. Without an audio device
 * the players fail to start and the game stays silent.
 */
public final class InputHandler {
    private boolean enabled;
    private Player player;

    public static InputHandler create() {
        return new InputHandler();
    }

    public final void attach(GameEngine engine) {}

    public final void setEnabled(boolean on) {
        enabled = on;
    }

    public final boolean isSoundOn() {
        return enabled;
    }

    /**
     * Starts the sound unless another one is still playing.
     */
    public final void play(short id) {
        if (player == null || player.getState() != Player.STARTED) {
            playNow(id);
        }
    }

    public final void playNow(short id) {
        if (!enabled) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(GameEngine.readResourceBytes(id)), "audio/x-wav");
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {}
            player = null;
        }
    }
}
