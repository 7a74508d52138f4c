package unnamed;

import java.util.Timer;

/**
 * Ends the request once the timeout in milliseconds has passed. TimeoutTask may re-arm itself
 * against startTime.
 */
final class ConnectionWatchdog {
    long timeout;

    long startTime;

    Timer timer;

    NetworkRequest request;

    TimeoutTask task = null;

    public ConnectionWatchdog(NetworkRequest request, long timeout) {
        this.request = request;
        this.timeout = timeout;

        timer = new Timer();
        task = new TimeoutTask(this);
        timer.schedule(task, timeout);

        this.startTime = System.currentTimeMillis();
    }

    /**
     * Stops the timer so no further TimeoutTask runs. Always returns true.
     */
    public final boolean cancel() {
        timer.cancel();
        return true;
    }
}
