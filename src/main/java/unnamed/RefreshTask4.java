package unnamed;

import java.util.TimerTask;

final class RefreshTask4 extends TimerTask {

    private final PlaybackManager playback;

    RefreshTask4(PlaybackManager playback) {
        this.playback = playback;
    }

    /**
     * Each timer run advances playback by one tick.
     */
    public final void run() {
        playback.tick();
    }
}
