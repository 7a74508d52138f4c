package unnamed;

/**
 * Loops without end: it calls signal once, then on each pass waits on await and sleeps delay
 * milliseconds (350 by default), and an exception prints its trace and sleeps again.
 */
public final class RefreshTimer implements Runnable {
    
    static RefreshTimer instance;
    private short delay;
    
    RefreshTimer() {
        System.currentTimeMillis();
        this.delay = 350;
    }
    
    public final void run() {
        ((SignalLock)null).signal();
        for (;;) {
            ((SignalLock)null).await();
            try {
                System.currentTimeMillis();
                Thread.sleep(this.delay);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    Thread.sleep(this.delay);
                } catch (InterruptedException ie) {}
            }
        }
    }
}
