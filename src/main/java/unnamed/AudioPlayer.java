package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Despite its name, the HTTP download of the engine's net requests. request starts a GET in a
 * background thread; state() is then 1 while it runs, 5 when it failed and 6 when the whole
 * answer is in readData(). stop drops the request, and an answer that arrives later is ignored.
 */
public final class AudioPlayer implements Runnable {
    private String url;
    /** The thread of the current request, null when there is none. */
    private Thread worker;
    private HttpConnection connection;
    private volatile int state;
    private byte[] data;

    public final synchronized void request(String url) {
        stop();
        this.url = url;
        state = 1;
        (worker = new Thread(this)).start();
    }

    /**
     * Nothing to do per tick: the request runs in its own thread.
     */
    public final void update(int delta) {}

    public final int state() {
        return state;
    }

    public final synchronized byte[] readData() {
        return data;
    }

    /**
     * Drops the request and its answer, closing a connection that is still open.
     */
    public final synchronized void stop() {
        worker = null;
        data = null;
        state = 0;
        close(connection);
        connection = null;
    }

    public final void release() {
        stop();
    }

    /**
     * Reads the answer of a 200 response whole; anything else is a failure.
     */
    public final void run() {
        Thread self = Thread.currentThread();
        String target;
        synchronized (this) {
            target = url;
        }
        HttpConnection http = null;
        byte[] answer = null;
        try {
            http = (HttpConnection) Connector.open(target);
            synchronized (this) {
                if (worker != self) {
                    close(http);
                    return;
                }
                connection = http;
            }
            http.setRequestMethod(HttpConnection.GET);
            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = http.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                answer = out.toByteArray();
            }
        } catch (Exception e1) {
        } finally {
            close(http);
        }
        synchronized (this) {
            if (worker == self) {
                worker = null;
                connection = null;
                data = answer;
                state = answer != null ? 6 : 5;
            }
        }
    }

    private static void close(HttpConnection http) {
        if (http != null) {
            try {
                http.close();
            } catch (Exception e1) {}
        }
    }
}
