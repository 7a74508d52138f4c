/*
 * Starts a mail request on a background worker as soon as it is built, and lets a caller collect
 * the bytes later. run stores the result or a code-62 failure, then clears running and releases
 * the gate. getResult blocks on that gate only when the caller's key matches and the request is
 * still running; otherwise it cancels a running request and returns null.
 */
package unnamed;

public final class BackgroundFetcher implements Runnable {
    private String key;
    private StringBuffer payload;
    private boolean attachments;
    private Semaphore gate;
    private boolean failed;
    private boolean running;
    private MailClient client;
    private byte[] result;

    /**
     * Leaves key, payload and client unset and submits no work.
     */
    private BackgroundFetcher() {
        this.gate = null;
        this.client = null;
        this.result = null;
        this.attachments = true;
    }

    public BackgroundFetcher(MailClient client, String key, StringBuffer payload, boolean attachments) {
        this.gate = null;
        this.client = null;
        this.result = null;
        this.key = key;
        this.payload = payload;
        this.attachments = attachments;
        this.gate = new Semaphore(0);
        this.failed = false;
        this.running = true;
        this.client = client;
        BackgroundWorker2.get().submit(this);
    }

    public final void run() {
        try {
            this.result = this.client.requestWithAttachments(this.key, this.payload, null, this.attachments);
        } catch (LocalizedException ex) {
            // Only code 62 is recorded, so getResult can rethrow it; any other failure just leaves
            // result null.
            if (ex.code == 62) {
                this.failed = true;
            }
        } catch (Throwable t) {
        } finally {
            this.running = false;
            this.gate.release();
        }

    }

    public final synchronized byte[] getResult(String sessionKey) {
        byte[] result = null;
        if (sessionKey != null && sessionKey.equals(this.key) && this.running) {
            // wait until the background request has finished
            this.gate.acquire();
            if (this.failed) {
                throw new LocalizedException((byte) 62);
            }

            result = this.result;
        } else if (this.running) {
            this.client.connection.cancel();
        }

        return result;
    }
}
