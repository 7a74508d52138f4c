/*
 * Timer task that shuts down its CountdownTimer's connection once durationMs has passed since
 * startedAt, and otherwise schedules a fresh task for the time left.
 */
package unnamed;

import java.util.TimerTask;

public final class CountdownTask extends TimerTask {
    private final CountdownTimer countdown;

    public CountdownTask(CountdownTimer countdown) {
        this.countdown = countdown;
    }

    public final void run() {
        CountdownTimer countdown;
        long now;
        if ((now = System.currentTimeMillis()) - (countdown = this.countdown).startedAt >= countdown.durationMs) {
            this.countdown.connection.shutdown();
        } else {
            // fired early: reschedule for the remaining time
            this.countdown.task = new CountdownTask(countdown);
            this.countdown.timer.schedule(this.countdown.task,
                    this.countdown.durationMs - (now - this.countdown.startedAt));
        }
    }
}
