package unnamed;

/**
 * Runs on selection of a message in a folder list: fetches its body, then opens it in a composer.
 * Always returns true; errors go to DataAdapter.report.
 */
public final class GetEmailAction implements  ResultCallback
{	
	private MailScreen	screen;

	public GetEmailAction(MailScreen folderScreen) 
	{
		screen	= folderScreen;
	}

	public final boolean onResult(Object item)
	{
		return execute((EmailMessage)item);
	}

	public final boolean execute(EmailMessage message)
	{
		try {
			SyncClient client = SyncClient.getInstance();
			TransferProgress statusBar = TransferProgress.getInstance();
			IconCache.getInstance();
			statusBar.begin(client, "GET_EMAIL_MSG", screen);
			client.downloadBody(message, true);
			AppSettings settings = AppSettings.getInstance();
			if (message.mailbox != null && settings.isShowNotifications())
				client.startPendingRequest(message.mailbox);
			// Off the worker, return before cancelling the progress and before opening the
			// composer.
			if (RunnableQueue.isOffWorkerThread()) {
				return true;
			}
			TransferProgress.getInstance().cancel();
			ComposeScreen composer = ComposeScreen.open(screen, message, (byte)0);
			composer.refresh();
		} catch (Throwable throwable) {
			DataAdapter.report(throwable, screen);
		}
		return true;
	}
}
