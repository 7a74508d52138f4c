package unnamed;

/**
 * Wraps one onResult call so it can run on whichever thread executes this Runnable.
 */
final class CallbackTask implements Runnable {
	
	private Callback callback;
	private EmailMessage message;

	public CallbackTask(Callback callback, EmailMessage message) {
		this.callback = callback;
		this.message = message;
	}
	
	public final void run() {
		callback.onResult(message);
	}
}
