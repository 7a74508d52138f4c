package unnamed;

/**
 * Runnable that hands a string to a callback when run.
 */
final class DeferredCall implements Runnable
{
    private ResultCallback callback;
    private String payload;

    public DeferredCall(ResultCallback callback, String payload)
    {
        this.callback = callback;
        this.payload = payload;
    }

    public final void run()
    {
        // The callback must be non-null. The payload is passed on exactly as stored.
        this.callback.onResult(this.payload);
    }
}
