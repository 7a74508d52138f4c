package unnamed;

public final class WaitSignal {
    private boolean signaled = false;

    /**
     * Blocks on this monitor until signal has been called; after that it returns at once.
     */
    public final synchronized void await() {
        if (!signaled) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final synchronized void signal() {
        signaled = true;
        notifyAll();
    }
}
