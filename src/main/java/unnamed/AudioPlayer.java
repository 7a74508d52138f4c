package unnamed;

import java.util.Timer;

import javax.microedition.media.control.VolumeControl;

/**
 * Single shared player panel for audio playback and voice recording: title, elapsed time and the
 * PLAYER_PAUSE/PLAYER_CONTINUE and PLAYER_FINISH soft keys, whose choices go to the listener. When
 * the time limit runs out the listener gets the literal "End player".
 */
public final class AudioPlayer extends DialogPanel {
    private static AudioPlayer instance = null;
    private ScreenManager screen;
    private ResultCallback listener;
    private Timer timer;
    private int elapsed;
    /**
     * Seconds until "End player"; -1 means no limit (the media's end stops the panel).
     */
    private int limit;
    private boolean playing = false;
    private boolean paused = false;
    private boolean suspended = false;

    private AudioPlayer() {
        super();
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Shows the panel over screen and starts its one-second timer.
     */
    public final synchronized void start(ScreenManager screen, String titleKey, byte mode, int seconds,
                                         VolumeControl volume, ResultCallback listener) {
        stopTimer();
        this.screen = screen;
        this.listener = listener;
        this.title = Localizer.findKey(titleKey);
        this.limit = seconds;
        this.elapsed = 0;
        this.paused = false;
        this.playing = true;
        showKeys("PLAYER_PAUSE");
        setParent(screen);
        screen.showDialog(this);
        timer = new Timer();
        timer.schedule(new RefreshTask4(this), 1000L, 1000L);
    }

    public final synchronized void pausePlayback() {
        paused = true;
        showKeys("PLAYER_CONTINUE");
        screen.requestRedraw();
    }

    public final synchronized void resumePlayback() {
        paused = false;
        showKeys("PLAYER_PAUSE");
        screen.requestRedraw();
    }

    /**
     * Marks that the user finished the player, which ends a running sequence of voice mails.
     */
    public final void setSuspended() {
        suspended = true;
    }

    public final boolean isSuspended() {
        return suspended;
    }

    /**
     * Clears the finished mark before a new sequence is played.
     */
    public final void release() {
        suspended = false;
    }

    /**
     * Hides the panel and stops its timer.
     */
    public final synchronized void stop() {
        stopTimer();
        if (playing) {
            playing = false;
            removeFromScreen();
            screen.requestRedraw();
        }
        notifyAll();
    }

    /**
     * Waits until the playback shown by the panel has ended.
     */
    public final synchronized void update() {
        while (playing) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Called every second by RefreshTask4.
     */
    public final void tick() {
        ResultCallback target;
        synchronized (this) {
            if (!playing || paused) {
                return;
            }
            elapsed++;
            target = (limit != -1 && elapsed >= limit) ? listener : null;
        }
        if (target != null) {
            target.onResult("End player");
        } else {
            screen.requestRedraw();
        }
    }

    protected final String getMessage() {
        StringBuffer sb = new StringBuffer(12);
        appendTime(sb, elapsed);
        if (limit != -1) {
            sb.append(" / ");
            appendTime(sb, limit);
        }
        return sb.toString();
    }

    private static void appendTime(StringBuffer sb, int seconds) {
        sb.append(seconds / 60);
        sb.append(':');
        if (seconds % 60 < 10) {
            sb.append('0');
        }
        sb.append(seconds % 60);
    }

    private void showKeys(String leftKey) {
        setSoftKeys(new SoftKeyItem(Localizer.findKey(leftKey), Localizer.findKey("PLAYER_FINISH"), screen, listener));
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
