/*
 * Runs a refresh on the updater's owner, passing the updater's value.
 */
package unnamed;

final class RunnableTask implements Runnable {

	private final ScreenUpdater updater;

	RunnableTask(ScreenUpdater updater) {
		this.updater = updater;
	}

	public final void run() {
		// Owner and value are read when run executes, not when the task is built.
		this.updater.owner.refresh(this.updater.value);
	}
}
