/*
 * Cycles through an array of sprites on a worker thread, one frame per delay, and asks the midlet
 * to repaint the current form after each step, so this form item shows a looping animation. start
 * resets to frame 0, clears the stop request and posts the runnable only when runState shows no
 * loop running. run loops until stop sets stopRequested, then sets runState back to false so a
 * later start posts it again. The shared instance is built at class load from the back icons with
 * a 250 ms delay.
 */
package unnamed;

import com.quasalio.Midlet;

public final class FrameAnimation extends FormItem implements Runnable {
    /**
     * runState holds one of these two objects and also serves as the lock in start and run.
     */
    private static final Boolean falseValue = new Boolean(false);
    private static final Boolean trueValue = new Boolean(true);

    private byte frameIndex;
    private short frameDelay;
    private Sprite[] frames;

    private boolean stopRequested;
    private Boolean runState = falseValue;

    private static FrameAnimation instance;

    static {
        new FrameAnimation(IconCache.getInstance().getIconArray(), (short) 100);
        instance = new FrameAnimation(IconCache.getInstance().backIcons, (short) 250);
    }

    private FrameAnimation(final Sprite[] frames, final short frameDelay) {
        super((short) 0, (short) 0, false);

        this.frameDelay = frameDelay;
        this.frames = frames;

        if (frames != null) {
            // Takes its size from the first frame, assuming that every frame shares it.
            width = (short) frames[0].getWidth();
            height = (short) frames[0].getHeight2();
        }

        // Starts stopped; nothing animates until start is called.
        stopRequested = true;
    }

    public static FrameAnimation getInstance() {
        return instance;
    }

    public final synchronized void start() {
        frameIndex = 0;
        stopRequested = false;

        synchronized (runState) {
            if (!runState) {
                runState = trueValue;
                WorkerThread.acquire().post(this);
            }
        }
    }

    public final synchronized void stop() {
        stopRequested = true;
        // Stopping also detaches the item from its parent.
        parent = null;
    }

    public final void run() {
        if (frames == null) return;

        for (; ; ) {
            synchronized (runState) {
                if (stopRequested) {
                    runState = falseValue;
                    return;
                }
            }

            try {
                Thread.sleep(frameDelay);
                ++frameIndex;
                // Wraps around: with 4 frames the index runs 0, 1, 2, 3, 0.
                if (frameIndex == frames.length) frameIndex = 0;

                Midlet.getInstance().repaintCurrentForm();
            } catch (Exception e) {/* ignore and keep animating */
            }
        }
    }

    protected final void render(final GraphicsContext g) {
        try {
            frames[frameIndex].draw(g, super.x, super.y);
        } catch (Exception e) {
            // just in case; don't break on errors, it's a window dressing element
        }
    }
}
