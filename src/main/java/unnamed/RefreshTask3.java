/*
 * Timer task whose every run forwards to the poller's onTimeout.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask3 extends TimerTask {
    private final MailPoller poller;

    RefreshTask3(MailPoller poller) {
        this.poller = poller;
    }

    public final void run() {
        this.poller.onTimeout();
    }
}
