/*
 * The base for network calls that run on a worker thread while the caller waits. send posts an
 * AsyncTask to a WorkerThread and blocks on a zero-permit semaphore. That semaphore is released by
 * terminate, or by other code through getSemaphore. After waking, send throws or returns whatever
 * the task stored. closeConnection cancels the watchdog and closes the connection and streams
 * unless keepOpen is set. cancel and terminate mark the request closed, wake the waiting caller,
 * and post a TaskRunner for this request.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

public abstract class NetworkRequest {
    protected String method;
    protected String address;
    protected String parameters;
    protected String endpoint;
    protected String url = null;
    protected StreamConnection connection = null;
    protected long timeout;
    protected InputStream input = null;
    protected OutputStream output = null;
    protected boolean connected = false;
    protected boolean cancelled = false;
    protected boolean closed = false;
    /**
     * Starts with zero permits, so send blocks until something releases it.
     */
    private Semaphore semaphore = null;
    protected ConnectionWatchdog watchdog = null;
    protected boolean keepOpen;
    /**
     * This is static, so one timestamp is shared by every request and is reset whenever any
     * request is constructed.
     */
    private static long lastActivityTime = 0;

    public NetworkRequest(String endpoint, String method,
                          String address, String parameters, long timeout) {
        this.endpoint = endpoint;
        this.method = method;
        this.address = address;
        this.parameters = parameters;
        this.timeout = timeout;
        lastActivityTime = System.currentTimeMillis();
        semaphore = new Semaphore(0);
    }

    public NetworkRequest(String url) {
        this.url = url;
        // URL-only requests use a default timeout of 180000.
        this.timeout = 180000;
        lastActivityTime = System.currentTimeMillis();
        semaphore = new Semaphore(0);
    }

    /**
     * closed is checked first, so a terminated request throws "request closed" even if the task
     * stored a result. After that come a stored IOException, then a runtime exception, and
     * otherwise the result.
     */
    public final Object send(Supplier supplier) throws IOException {
        AsyncTask task = new AsyncTask(this, supplier);
        // acquire can return either the shared worker or a new one-shot thread.
        WorkerThread.acquire().post(task);
        semaphore.acquire();
        if (closed) {
            throw new IOException("request closed");
        } else if (task.ioException != null) {
            task.ioException.printStackTrace();
            throw task.ioException;
        } else if (task.runtimeException != null) {
            throw task.runtimeException;
        } else  {
            return task.result;
        }
    }

    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public static long getLastActivityTime() {
        return lastActivityTime;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final boolean isClosed() {
        return this.closed;
    }

    public final void closeConnection() {
        // The watchdog is cancelled and dropped even when keepOpen leaves the streams open.
        // connected is cleared in both cases.
        if (watchdog != null) {
            watchdog.cancel();
        }

        watchdog = null;
        if (!keepOpen) {
            Connection c;
            if ((c = connection) != null) {
                // Each close has its own try, so a failure on one resource does not stop the
                // others from closing.
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            OutputStream o;
            if ((o = output) != null) {
                try {
                    o.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            InputStream i;
            if ((i = input) != null) {
                try {
                    i.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        connected = false;
    }

    /**
     * cancelled marks a user cancel. Every terminate call sets closed, whether it comes from
     * cancel or not.
     */
    public final void cancel() {
        this.cancelled = true;
        terminate();
    }

    /**
     * Wakes the waiting sender before posting a TaskRunner for this request to a worker.
     */
    public  void terminate() {
        closed = true;
        if (semaphore != null) {
            semaphore.release();
        }
        WorkerThread.acquire().post(new TaskRunner(this));
    }

    /**
     * Gives other classes access to the same semaphore that send waits on.
     */
    static Semaphore getSemaphore(NetworkRequest request) {
        return request.semaphore;
    }
}
