package unnamed;

/**
 * Runs on selection of a message in a folder list: fetches its body, then opens it in a composer.
 * Always returns true; errors go to CommandHandler2.
 */
public final class FetchEmailCommand implements  Callback
{	
	private MailFolderScreen	screen;

	public FetchEmailCommand(MailFolderScreen folderScreen) 
	{
		screen	= folderScreen;
	}

	public final boolean handle(Object obj)
	{
		boolean flag = true;
		try {
			MailClient client = MailClient.getInstance();
			StatusBar statusBar = StatusBar.getInstance();
			MailFolderScreen folderScreen = screen;
			ThemeImages.initImages();
			statusBar.startOperation(client, "GET_EMAIL_MSG", folderScreen);
			// obj must be an EmailMessage; any other type throws here and is passed to
			// handleError.
			EmailMessage message = (EmailMessage)obj;
			client.fetchBody(message, true);
			AppSettings settings = AppSettings.getInstance();
			if (message.mailbox != null && settings.getNotify())
				client.fetchMailbox(message.mailbox);
			// Off the worker, return before cancelling the status bar and before opening the
			// composer.
			if (SerialRunner.isOffWorker()) {
				return true;
			}
			StatusBar.getInstance().cancel();
			MessageComposer composer = MessageComposer.create(screen, message, (byte)0);
			composer.refresh();
		} catch (Throwable throwable) {
			CommandHandler2.handleError(throwable, screen);
		}
		return flag;
	}
}
