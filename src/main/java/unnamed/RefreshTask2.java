/*
 * Timer task that calls refresh on its target each time it fires.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask2 extends TimerTask {
    private final Refreshable target;

    RefreshTask2(Refreshable target) {
        this.target = target;
    }

    public final void run() {
        this.target.refresh();
    }
}
