/*
 * Timer task that calls tick on the given audio player on every run.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask4 extends TimerTask {

    private final AudioPlayer playback;

    RefreshTask4(AudioPlayer playback) {
        this.playback = playback;
    }

    public final void run() {
        playback.tick();
    }
}
