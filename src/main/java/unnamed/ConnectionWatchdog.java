package unnamed;

import java.util.Timer;

/**
 * Ends the request once the timeout in milliseconds has passed. TimeoutTask may re-arm itself
 * against lastActivity, which the request moves on at each byte.
 */
final class ConnectionWatchdog {
    long timeout;

    long lastActivity;

    Timer timer;

    NetworkRequest request;

    TimeoutTask task = null;

    public ConnectionWatchdog(NetworkRequest request, long timeout) {
        this.request = request;
        this.timeout = timeout;

        timer = new Timer();
        task = new TimeoutTask(this);
        timer.schedule(task, timeout);

        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Stops the timer so no further TimeoutTask runs. Always returns true.
     */
    public final boolean cancel() {
        timer.cancel();
        return true;
    }
}
