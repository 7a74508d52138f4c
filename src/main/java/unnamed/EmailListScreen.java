/*
 * Shows a page of search results as a folder-style screen. The constructor binds a message list
 * model to the parent folder's inbox id and the search summary, then seeds the list with messages
 * that were already fetched. It then lays out a menu, a header icon and the list. setItems removes
 * items from both the parent folder's list and this one, keeping the two in step.
 */
package unnamed;

import java.util.Vector;

public final class EmailListScreen extends MailFolderScreen
{	
	private MailFolderScreen	folderScreen=	null;
	public EmailListScreen(MailFolderScreen parentFolder, EmailSummary summary, Vector vector, int i)
	{
		folderScreen	= parentFolder;
		FetchEmailCommand fetchCommand	= new FetchEmailCommand(this);
		DeleteConfirm deleteConfirm 	= new DeleteConfirm(this);
		model			= new MessageListModel(this, folderScreen.getInboxId(), summary);

		CacheState cs = new CacheState();
		// Carries the constructor's int argument; EmailSearchScreen passes the positive count
		// returned by collectMessages.
		cs.version = i;
		list			= new EmailListScreen2(model, fetchCommand, deleteConfirm, false, 16777215, cs);

		list.items 	= vector;
		FolderIcon icon = new FolderIcon((byte)4);
		list.header	= icon;
		
		BackSearchListener listener = new BackSearchListener(this, folderScreen);
		// commandKeys is static and set at class initialisation, so it is filled in here even
		// though it is declared further down.
		String keys[] = commandKeys;
		String contextTitle = Localizer.getKey("CONTEXTUAL_EMAIL_MENU");
		ChoiceField menu = new ChoiceField(Localizer.getKey("MENU"), contextTitle, 
				new String[] {
					"BACK", "SEARCH", "NEXT_PAGE", 
					"PREVIOUS_PAGE", "LAST_PAGE", "FIRST_PAGE", 
					"ACCOUNT_INFO", "CONFIGURATION", "ABOUT", 
					"MONITORIZE", "EXIT" }, 
				keys, 
				this, listener);
		add(menu);
		add(icon);
		addDefaultRow();
		add(list);
		
		// Runs after every component is added, so the computed height covers the menu, icon, row
		// and list.
		computeContentHeight();
	}
	
	public final void setItems(Vector vector)
	{
		folderScreen.getList().removeItems(vector);
		super.list.removeItems(vector);
	}

	protected final void prepare(CacheState state)
	{
	}

	public final ItemSource getModel()
	{
		return this.model;
	}
	public final void handleCommand(CacheState state)
	{
		
	}

	public final void handleCommand2(CacheState state)
	{
	}
	
	private static String commandKeys[] = {
			"NEW_MAIL", "READ", "REPLY", "REPLY_ALL", 
			"FORWARD", "DELETE_EMAIL", "MARK_UNMARK", "MARK_ALL", 
			"UNMARK_ALL", "DELETE_MARKED_EMAIL"};
}
