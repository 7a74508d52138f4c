package unnamed;

/**
 * Runs submitted tasks on a background thread.
 */
public final class BackgroundWorker2 implements Runnable {

    /**
     * The shared worker's thread starts at class load. A refCount of 1 marks it idle.
     */
    private static BackgroundWorker2 instance = new BackgroundWorker2(false);
    private static int refCount = 1;
    private Thread worker;
    private Runnable task;
    private Semaphore signal;
    private boolean quit, oneShot;

    /**
     * Initialises the worker.
     *
     * @param cacheBuster If true, the worker thread ends after running a
     * single task.
     */
    private BackgroundWorker2(boolean cacheBuster) {
        quit = false;
        oneShot = cacheBuster;
        signal = new Semaphore(0);
        worker = new Thread(this);
        worker.start();
    }

    public static synchronized BackgroundWorker2 get() {
        BackgroundWorker2 result;

        // While refCount is above 1, each request gets a fresh one-shot worker thread.
        if (refCount == 1) {
            // Assume that the main instance isn't busy if the reference
            // count has dropped to 1
            result = instance;
        } else {
            // Spawn a one-shot worker that ends after its task
            result = new BackgroundWorker2(true);
        }

        refCount++;
        return result;
    }

    public final void submit(Runnable task) {
        // The task is stored before the release, so the woken thread runs this task.
        this.task = task;
        signal.release();
    }

    public final void run() {
        while (!quit) {
            signal.acquire();

            // quit is set before the task runs, so a one-shot thread ends after one task.
            if (oneShot) {
                quit = true;
            }

            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // This pairs with the increment in get().
            synchronized (BackgroundWorker2.class) {
                refCount--;
            }
        }
    }
}
