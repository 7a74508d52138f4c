package unnamed;

import java.util.TimerTask;

// Referenced classes of package unnamed:
//			MessageComposer

final class RefreshTask extends TimerTask
{

	private final MessageComposer composer;

	RefreshTask(MessageComposer messageComposer)
	{
		composer = messageComposer;
	}

	/**
	 * Each timer run saves the composer's draft.
	 */
	public final void run()
	{
		composer.saveDraft();
	}
}
