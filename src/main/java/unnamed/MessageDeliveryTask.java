package unnamed;

/**
 * Wraps a single delivery so it can be handed to a thread or queue as a Runnable.
 */
final class MessageDeliveryTask
implements Runnable
{
    private ResultCallback callback;
    private EmailMessage message;
    
    /**
     * Constructor.
     * 
     * @param callback the callback
     * @param message the message
     */
    public MessageDeliveryTask( ResultCallback callback, EmailMessage message ) {
    	this.callback = callback;
    	this.message = message;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        this.callback.onResult( this.message );
    }
}
