/*
 * Runs the game: the first startApp builds and starts a GameCanvas, shows it and starts this loop
 * thread, while later calls resume the engine instead. Each pass polls key events, ticks the
 * engine, paints synchronously and sleeps 40 ms. Hiding pauses the game until the loop resumes it;
 * destroyApp stops the loop and saves once.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/**
 * The game's MIDlet: shows the GameCanvas and runs its loop of events, ticks and paints.
 */
public final class AppHost extends SDKMIDlet implements Runnable {
    private static AppHost instance;
    private GameCanvas canvas;
    private volatile boolean running;
    private boolean hidden;

    public AppHost() {
        instance = this;
    }

    public static AppHost getInstance() {
        return instance;
    }

    public final void onHide() {
        hidden = true;
        GameEngine.pauseGame();
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.start();
            Display.getDisplay(this).setCurrent(canvas);
            // Set before the thread starts, or run would see false and exit at once.
            running = true;
            new Thread(this).start();
        } else {
            resume();
        }
    }

    private void resume() {
        hidden = false;
        GameEngine.resumeFromPause();
    }

    /**
     * Keeps the game to continue, then stops sound and paints until startApp resumes it.
     */
    protected final void pauseApp() {
        GameEngine.saveResumeData(false);
        GameEngine.pauseGame();
    }

    protected final void destroyApp(boolean unconditional) {
        // The running check makes a second destroyApp skip the save.
        if (running) {
            running = false;
            GameEngine.saveResumeData(false);
            GameEngine.saveAll();
        }
    }

    public final void run() {
        while (running) {
            if (hidden && !a_3) {
                resume();
            }
            canvas.pollEvents();
            canvas.engine.onTick(GameCanvas.now());
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {}
        }
    }
}
