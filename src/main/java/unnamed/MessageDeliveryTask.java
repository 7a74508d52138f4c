package unnamed;

/**
 * Wraps a single delivery so it can be handed to a thread or queue as a Runnable.
 */
final class MessageDeliveryTask
implements Runnable
{
    private MessageCallback callback;
    private BaseMessage message;
    
    /**
     * Constructor.
     * 
     * @param callback the callback
     * @param message the message
     */
    public MessageDeliveryTask( MessageCallback callback, BaseMessage message ) {
    	this.callback = callback;
    	this.message = message;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        this.callback.deliver( this.message );
    }
}
