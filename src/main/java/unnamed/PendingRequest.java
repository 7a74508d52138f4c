package unnamed;

/**
 * Sends on the worker thread from the constructor; awaitResponse blocks until that send finishes.
 */
public final class PendingRequest implements Runnable {

    private String key;
    private StringBuffer buffer;
    private ByteSink sink;

    private Semaphore waiter = null;
    private boolean expired;
    private volatile boolean active;

    private SyncClient client = null;

    @SuppressWarnings("unused")
	private PendingRequest() {}

    public PendingRequest(final SyncClient client,
    		              final ByteSink sink, final String key,
                          final StringBuffer buffer) 
    {
        this.key = key;
        this.buffer = buffer;
        this.sink = sink;
        // Starts with zero permits, so acquire blocks until run releases it.
        this.waiter = new Semaphore(0);
        this.expired = false;
        this.active = true;
        // Every field is set before submit, because the worker may run this at once.
        this.client = client;

        // execute
        WorkerThread.acquire().post(this);
    }

    public final void run() {
        try {
            client.send(sink, key, buffer, null);
        } catch (CodedException ex) {
            // Only code 62 is recorded, and awaitResponse rethrows it. Other failures are
            // swallowed.
            if (ex.code == 62) {
                expired = true;
            }
        } catch (Throwable t) {
            // swallow
        } finally {
            // Cleared before the release, so a woken waiter always sees active as false.
            active = false;
            // mark complete
            waiter.release();
        }
    }

    public final synchronized byte[] awaitResponse(final String keySequence) {
        // check if a match
        if (keySequence == null || !keySequence.equals(key) || !active) {
            // A mismatched key cancels the client's transport while the send is still running.
            if (active) {
                client.request.cancel();
            }
            
            return null;
        }

        // One permit per request; later callers return early once active is false.
        waiter.acquire();

        if (expired) {
            // did not finish
            throw new CodedException((byte) 62);
        }

        // Always returns null, even after a successful send.
        return null;
    }
}
