package unnamed;

import java.util.Vector;

public final class MessageListModel
	implements ItemSource 
{	
    private ScreenManager2	screen;
    private EmailSummary 	summary 	= null;
    private String 			folder 		= null;
	public MessageListModel(ScreenManager2 owner, String s, EmailSummary filter)
	{
		screen = owner;
		summary = filter;
		folder = s;
	}

	/**
	 * Deletes the given messages from this folder while the status bar shows progress.
	 */
	public final void setItems(Vector vector)
	{
		MailClient client = MailClient.getInstance();
		StatusBar.getInstance().startCheckedOperation(client, "DELETE_MSG", screen);
		client.deleteMessages(vector, folder);
		StatusBar.getInstance().cancel();
	}
	
	/**
	 * i and j go unchanged to collectMessages as the range; the results are appended to a new
	 * Vector.
	 */
	public final Vector getItems(int i, int j)
	{
		Vector vector = new Vector();
		MailClient.getInstance().collectMessages(folder, summary, i, j, vector);
		return vector;
	}
}
