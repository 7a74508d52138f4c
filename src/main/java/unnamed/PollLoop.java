package unnamed;

/**
 * <code>PollLoop</code> is a loop that waits on a signal and then
 * sleeps for a fixed interval, over and over.
 */
public final class PollLoop implements Runnable
{
	static PollLoop instance = null;

	private short intervalMillis;

	private final WaitSignal trigger = new WaitSignal();

	PollLoop()
	{
		System.currentTimeMillis();
		this.intervalMillis = 350;
	}

	public final void run()
	{
		trigger.signal();

		while (true)
		{
			trigger.await();

			try
			{
				System.currentTimeMillis();
				// Each cycle waits for the signal, then sleeps 350 ms. If that throws, the trace
				// is printed and the interval is slept again.
				Thread.sleep(this.intervalMillis);
			}
			catch (Exception ex)
			{
				try
				{
					ex.printStackTrace();
					Thread.sleep(this.intervalMillis);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
