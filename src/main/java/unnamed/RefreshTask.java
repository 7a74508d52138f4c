/*
 * Timer task that saves the composer's draft each time it fires.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{

	private final ComposeScreen composer;

	RefreshTask(ComposeScreen messageComposer)
	{
		composer = messageComposer;
	}

	public final void run()
	{
		composer.saveDraft();
	}
}
