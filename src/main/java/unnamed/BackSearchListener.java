/*
 * Handles commands for an email list by adding back and search handling on top of CommandHandler.
 * BACK refreshes the folder screen, SEARCH opens a search screen over it, and every other command
 * goes to the superclass.
 */
package unnamed;

public final class BackSearchListener extends CommandHandler {
	private MailFolderScreen parentScreen = null;
	
	public BackSearchListener(EmailListScreen list, MailFolderScreen folder) {
		super(list);		
		this.parentScreen = folder;
	}
	
	public final boolean onCommand(Object object) {
		boolean processed = false;
		if (Localizer.getKey("BACK") == object) {
			this.parentScreen.refresh();
			processed = true;
		} else if (Localizer.getKey("SEARCH") == object) {
			EmailSearchScreen searchScreen = new EmailSearchScreen(screen, parentScreen);
			searchScreen.open(false);
		} else {
			processed = super.onCommand(object);
		}
		return processed;
	}
}
