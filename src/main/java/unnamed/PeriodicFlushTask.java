package unnamed;

import java.util.TimerTask;

/**
 * Timer task of Connection2: restarts the push loop and clears its pending task.
 * 
 */
public final class PeriodicFlushTask extends TimerTask {
    /**
     * Restarts the push loop and clears its pending task.
     */
    public final void run() {
        // Each run restarts the loop first, then clears the task.
        Connection2.restart();
        Connection2.clearPendingTask();
    }
}
