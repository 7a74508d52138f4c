/*
 * Shared timer that calls a listener's handlePointerDrag with a stored position at most once per
 * period, in milliseconds. get creates the single instance on first use and replaces its listener
 * and period on every call. run loops forever, so it needs a thread of its own; each pass waits on
 * the trigger that fire signals.
 */
package unnamed;

final class FrameTimer implements Runnable {

    private short          posX;
    private short          posY;
    private SizeListener   listener;
    private short          period;
    private long           lastTime;
    private boolean        fired;
    private final WaitSignal trigger = new WaitSignal();
    private static FrameTimer instance = null;

    public static FrameTimer get(final short period, final SizeListener listener) {
        if (instance == null) {
            instance = new FrameTimer();
        }
        instance.listener = listener;
        instance.period = period;
        return instance;
    }

    private FrameTimer() {
        posX = 0;
        posY = 0;
    }

    private synchronized void fire() {
        if (!fired) {
            listener.handlePointerDrag(posX, posY);
            final short x = posX;
            final short y = posY;
            posX = x;
            posY = y;
            lastTime = System.currentTimeMillis();
            fired = true;
        }
        trigger.signal();
    }

    public void run() {
        while (true) {
            trigger.await();
            // Sleeps only what is left of the period since the last firing: with period 40 and 15
            // ms elapsed it sleeps 25 ms, and not at all once 40 ms have passed.
            final long sleepMillis = (long)period - (System.currentTimeMillis() - lastTime);
            try {
                if (sleepMillis > 0L) {
                    Thread.sleep(sleepMillis);
                }
                fired = false;
                fire();
            }
            catch (InterruptedException ex) {}
        }
    }
}
