/*
 * Runnable that closes the HttpConnection2 given at construction each time it is run.
 */
package unnamed;

final class CallbackRunner implements Runnable {
    private final HttpConnection2 connection;

    CallbackRunner(HttpConnection2 connection) {
        this.connection = connection;
    }

    public final void run() {
        this.connection.close();
    }
}
