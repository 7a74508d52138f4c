package unnamed;

/**
 * Refreshes the ad on the worker thread.
 */
final class AdRefreshTask implements Runnable
{
	private final AdManager adManager;

	AdRefreshTask(AdManager adManager)
	{
		this.adManager = adManager;
	}

	public final void run()
	{
		this.adManager.refresh();
	}
}
