package unnamed;

import java.util.TimerTask;

/**
 * A one-shot task that re-arms itself until the watchdog timeout has fully elapsed.
 */
public final class TimeoutTask extends TimerTask {
	
    private final ConnectionWatchdog owner;
    
    public TimeoutTask(final ConnectionWatchdog owner) {
        this.owner = owner;
    }

    public final void run() {
        ConnectionWatchdog watchdog = owner;
        long currentTime = System.currentTimeMillis();
        // Elapsed time is measured from the watchdog's last activity. Example: timeout 30000 and elapsed
        // 12000 reschedules 18000 ms later.
        long timeElapsed = currentTime - watchdog.lastActivity;

        // If the watchdog timeout has been exceeded...
        if (timeElapsed >= watchdog.timeout) {
            // Ends the request once elapsed time reaches the timeout.
            watchdog.request.terminate();
        // Otherwise, schedule another watchdog shot
        } else {
            watchdog.task = new TimeoutTask(watchdog);
            watchdog.timer.schedule(watchdog.task, watchdog.timeout - timeElapsed);
        }
    }
}
