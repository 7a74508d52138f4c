/*
 * Runs posted Runnables one at a time on a worker thread, signalled through a semaphore. A post
 * made from the worker thread runs inline. If a task is still running when another is posted from
 * elsewhere, the current queue is marked to die and a new queue with its own thread takes the new
 * task. The old thread finishes its task and then returns.
 */
package unnamed;

public final class RunnableQueue implements Runnable
{
    private static RunnableQueue _this = new RunnableQueue();
    private boolean _die = false;
    private volatile boolean _busy = false;
    private Runnable task;
    private Semaphore semaphore;
    private Thread worker;

    public static void post(Runnable r)
    {
        // Running inline here means a task that posts from the worker thread waits for nothing and
        // never replaces the queue.
        if (Thread.currentThread() == _this.worker) {
            r.run();
        } else {
            synchronized (_this) {
                if (_this._busy) {
                    // The release wakes the old worker after its current task, so it sees _die and
                    // returns.
                    _this._die = true;
                    _this.semaphore.release();
                    _this = new RunnableQueue();
                }
                RunnableQueue rq = _this;
                rq.task = r;
                rq._busy = true;
                rq.semaphore.release();
            }
        }
    }

    public static boolean isBusy()
    {
        return _this._busy;
    }

    public static boolean isOffWorkerThread()
    {
        return Thread.currentThread() != _this.worker;
    }

    private RunnableQueue()
    {
        semaphore = new Semaphore(0);
        _busy = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void run()
    {
        while (true) {
            semaphore.acquire();
            if (_die) {
                return;
            }
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Cleared only after the task finishes, even when it throws, so isBusy stays true for
            // the task's whole run.
            _busy = false;
        }
    }
}
