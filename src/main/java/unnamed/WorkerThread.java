/*
 * Runs posted Runnables on background threads. acquire returns the shared worker when users is 1
 * and otherwise creates a one-shot thread. Each post stores one task and releases the semaphore
 * the thread waits on. Every finished task lowers users.
 */
package unnamed;

public final class WorkerThread implements Runnable {
    /**
     * The shared long-lived worker, whose thread starts when the class loads.
     */
    private static WorkerThread instance = new WorkerThread(false);
    private Thread thread;
    private boolean stopped;
    private boolean oneShot;
    private Runnable task;
    private Semaphore signal;
    /**
     * Starts at 1. acquire adds one and each finished task subtracts one, so the shared worker is
     * handed out only when no other acquired worker is still outstanding.
     */
    private static int users = 1;

    private WorkerThread(boolean oneShot) {
        stopped = false;
        signal = new Semaphore(0);
        this.oneShot = oneShot;
        thread = new Thread(this);
        thread.start();
    }

    public static synchronized WorkerThread acquire() {
        WorkerThread worker;
        if (users == 1) {
            worker = instance;
        } else {
            worker = new WorkerThread(true);
        }
        users++;
        return worker;
    }

    public final void post(Runnable task) {
        // There is one task slot, so a second post before the thread takes the first one
        // overwrites it.
        this.task = task;
        signal.release();
    }

    public final void run() {
        while (!this.stopped) {
            signal.acquire();
            // A one-shot worker stops after this task, and its thread then ends.
            if (oneShot) {
                stopped = true;
            }
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            synchronized (WorkerThread.class) { users--; }
        }
    }
}
