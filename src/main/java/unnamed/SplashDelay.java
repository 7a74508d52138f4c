package unnamed;

/**
 * Waits three seconds, then shows the ad.
 */
final class SplashDelay implements Runnable
{
	private final AdManager adManager;

	SplashDelay(AdManager adManager)
	{
		this.adManager = adManager;
	}

	public final void run()
	{
		try
		{
			// An interrupt only shortens the wait; the ad is still shown.
			Thread.sleep(3000L);
		}
		catch (InterruptedException ex)
		{
		}

		this.adManager.showAd();
	}
}
