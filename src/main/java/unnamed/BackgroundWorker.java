package unnamed;

import java.io.IOException;

/**
 * Helper class to perform asynchronous requests.
 */
public final class BackgroundWorker implements Runnable {

    //	exception thrown from the connection
    IOException ioError;
    //	runtime exception thrown from the connection
    RuntimeException runtimeError;
    private boolean compressed;
    private boolean secure;
    private byte[] data;
    private Attachable[] items;
    //	return data from the connection
    byte[] result;
    //	connection used to perform the request
    private final HttpConnection2 connection;

    public BackgroundWorker(
            HttpConnection2 connection, byte[] data,
            Attachable[] items, boolean compressed, boolean secure) {

        this.connection = connection;
        this.ioError = null;
        this.runtimeError = null;
        this.data = data;
        this.items = items;
        this.compressed = compressed;
        this.secure = secure;
    }

    /**
     * Errors are stored rather than thrown so the waiting caller can inspect them. The session is
     * released in finally, even when the request fails or an unexpected error propagates.
     */
    public final void run() {
        try {
            this.result = this.connection.requestAndWait(this.data, this.items, this.compressed, this.secure);
        } catch (RuntimeException e) {
            this.runtimeError = e;
        } catch (IOException e) {
            this.ioError = e;
        } finally {
            HttpConnection2.getSession(this.connection).release();
        }
    }
}
