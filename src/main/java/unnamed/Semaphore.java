/*
 * Counting semaphore built on the object monitor: acquire waits when the count is zero and then
 * takes a permit, release returns one and wakes a single waiter, and reset restores the starting
 * count and wakes all waiters.
 */
package unnamed;

public final class Semaphore
{
    private int                permits;
    private int                maxPermits;
    
    public Semaphore(final int n) {
        super();
        this.permits = n;
        this.maxPermits = n;
    }
    
    public final synchronized void acquire() {
        try {
            if (this.permits == 0) {
                this.wait();
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        --this.permits;
    }
    
    public final synchronized void release() {
        ++this.permits;
        this.notify();
    }
    
    public final synchronized void reset() {
        this.permits = this.maxPermits;
        this.notifyAll();
    }
}
