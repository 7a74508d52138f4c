package unnamed;

import java.util.TimerTask;

/**
 * Timer task that restarts the SyncScheduler and flushes it.
 * 
 */
public final class PeriodicFlushTask extends TimerTask {
    /**
     * Restarts the scheduler and flushes it.
     */
    public final void run() {
        // Each run restarts the scheduler first, then flushes it.
        SyncScheduler.restart();
        SyncScheduler.flush();
    }
}
