package unnamed;

import java.util.Vector;

public final class EmailMessageSource
	implements AttachmentHolder 
{	
    private ScreenManager	screen;
    private MailHeader 	summary 	= null;
    private String 			folder 		= null;
	public EmailMessageSource(ScreenManager owner, String folderName, MailHeader filter)
	{
		screen = owner;
		summary = filter;
		folder = folderName;
	}

	/**
	 * Deletes the given messages from this folder while the progress is shown.
	 */
	public final void deleteMatching(Vector messages)
	{
		SyncClient client = SyncClient.getInstance();
		TransferProgress.getInstance().restart(client, "DELETE_MSG", screen);
		client.deleteMessages(messages, folder);
		TransferProgress.getInstance().cancel();
	}
	
	/**
	 * start and end go unchanged to searchMessages as the range; the results are appended to a new
	 * Vector.
	 */
	public final Vector fetchRange(int start, int end)
	{
		Vector messages = new Vector();
		SyncClient.getInstance().searchMessages(folder, summary, start, end, messages);
		return messages;
	}
}
