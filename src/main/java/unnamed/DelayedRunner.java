/*
 * A singleton runnable that passes a pair of short values to an EventTarget once at least delay
 * milliseconds have passed since its last delivery. The run loop waits for a signal, sleeps for
 * what remains of the delay, and then flush calls onPairChanged and records the delivery time.
 */
package unnamed;

/** Executes a code change after it has been stable for some configurable amount
    of time. */
final class DelayedRunner implements Runnable {
    private EventTarget listener;
    private short delay; // ms until the new value is propagated
    private static DelayedRunner instance = null;
    private short lastX = 0, lastY = 0;
    private long lastTime; private boolean pending;
    
    private DelayedRunner() { }

    /**
     * Each call overwrites the shared instance's listener and delay, so the latest caller wins.
     */
    public static DelayedRunner get(short delay, EventTarget target) {
        if (DelayedRunner.instance == null) {
            DelayedRunner.instance = new DelayedRunner();
        }
        DelayedRunner r = (DelayedRunner) DelayedRunner.instance;
        r.listener = target; r.delay = delay;
        return (DelayedRunner) DelayedRunner.instance;
    }

    private synchronized void flush() {
        if (!pending) {
            listener.onPairChanged(lastX, lastY);

            short x = lastX;
            short y = lastY;
            DelayedRunner.this.lastX = x; DelayedRunner.this.lastY = y;
            DelayedRunner.this.lastTime = System.currentTimeMillis();
            pending = false;
        }
        ((SignalLock) null).signal();
    }

    public final void run() {
        while (true) {
            // wait for a new value
            ((SignalLock) null).await();
            // Example: delay 300 with the last flush 100 ms ago sleeps 200 ms; a zero or negative
            // result skips the sleep.
            long pauseFor = delay - (System.currentTimeMillis() - lastTime);
            try {
                if (pauseFor > 0) { Thread.sleep(pauseFor); }
                flush();
            } catch (InterruptedException ie) { }
        }
    }
}
