/*
 * Runs submitted tasks one at a time on a dedicated worker thread that blocks on a semaphore until
 * a task is handed over. Submitting while a task runs abandons that worker: it is flagged to stop,
 * finishes its current task and exits, while a new instance with its own thread takes the task.
 */
package unnamed;

public final class SerialRunner implements Runnable
{
    private static SerialRunner instance = new SerialRunner();
    private volatile boolean busy;
    private boolean stopped;
    private Semaphore semaphore;
    private Runnable task;
    private Thread worker;

    // A worker that is still busy is told to stop and replaced by a fresh one.
    public static void submit(Runnable task)
    {
        // A task submitted from the worker itself runs inline, which keeps it from replacing its
        // own worker.
        if (Thread.currentThread() == instance.worker) {
            task.run();
            return;
        }
        synchronized (instance) {
            if (instance.busy) {
                instance.stopped = true;
                instance.semaphore.release();
                instance = new SerialRunner();
            }
            instance.task = task;
            instance.busy = true;
            instance.semaphore.release();
        }
    }

    public static boolean isBusy()
    {
        return instance.busy;
    }

    public static boolean isOffWorker()
    {
        return Thread.currentThread() != instance.worker;
    }

    private SerialRunner()
    {
        stopped = false;
        semaphore = new Semaphore(0);
        busy = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void run()
    {
        for (;;) {
            semaphore.acquire();
            if (stopped) {
                break;
            }
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            busy = false;
        }
    }
}
