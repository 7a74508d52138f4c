/*
 * One-shot deadline for an HttpConnection2: the constructor queues a CountdownTask for durationMs,
 * then records startedAt for that task to measure against.
 */
package unnamed;

import java.util.Timer;

final class CountdownTimer {
    long durationMs;
    long startedAt;
    Timer timer;
    HttpConnection2 connection;
    CountdownTask task = null;

    public CountdownTimer(HttpConnection2 connection, long durationMs) {
        this.connection = connection;
        this.durationMs = durationMs;
        this.timer = new Timer();
        this.task = new CountdownTask(this);
        this.timer.schedule(this.task, durationMs);
        this.startedAt = System.currentTimeMillis();
    }

    /**
     * Cancels the whole Timer, dropping any pending task; always returns true.
     */
    public final boolean cancel() {
        this.timer.cancel();
        return true;
    }
}
