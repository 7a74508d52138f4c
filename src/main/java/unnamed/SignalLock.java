package unnamed;

/**
 * Lock with a signal flag.
 */
public final class SignalLock {
    /**
     * Flag that indicates whether the lock is signaled
     */
    private boolean signaled = false;

    /**
     * Waits if the lock has been signaled
     */
    public final synchronized void await() {
        // Returns at once until signal has been called; afterwards every call waits for a notify
        // on this lock.
        if (signaled) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the signal flag.
     */
    public final synchronized void signal() {
        signaled = true;
    }
}
