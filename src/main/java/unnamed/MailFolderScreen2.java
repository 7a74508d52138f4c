/*
 * Builds a folder screen for the Drafts folder or for another folder, which shares the outbox
 * state. It wires persistence, a list, a menu and a folder icon together. List state is kept in
 * static CacheState fields per folder, so the position is restored the next time the folder's
 * screen is built. Left and right keys on the list call navigate and handleCommand, which open
 * neighbouring folders with the saved state.
 */
package unnamed;

public final class MailFolderScreen2 extends MailFolderScreen {
	private static String[] inboxMenuKeys = { "NEW_MAIL",
			"DELETE_EMAIL", "MARK_UNMARK", "MARK_ALL", "UNMARK_ALL",
			"DELETE_MARKED_EMAIL" };
	private static String[] outboxMenuKeys = { "NEW_MAIL",
			"DELETE_EMAIL", "MARK_UNMARK", "MARK_ALL", "UNMARK_ALL",
			"DELETE_MARKED_EMAIL", "FORCE_OUTBOX" };

	/**
	 * These are static, so they outlive any one screen instance. Drafts uses the first, and every
	 * other folder name uses the second.
	 */
	private static CacheState draftsState   = new CacheState();
	private static CacheState outboxState   = new CacheState();

	private static final String[] mainMenuKeys = { "NEXT_PAGE", "PREVIOUS_PAGE",
			"LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION",
			"ABOUT", "MONITORIZE", 
            "EXIT" };
    static {
        String[] extendedMenuKeys = { "NEXT_PAGE", "PREVIOUS_PAGE",
                "LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION",
                "ABOUT", "MONITORIZE", "HELP", "EXIT" };
    }
	
	public MailFolderScreen2(String folderName) {
		String str = this.folderName = folderName;
		RecordPersistence persistence = new RecordPersistence(str);
		source = new StringUtils(persistence);
		
		CacheState state = str.equals("Drafts") ? draftsState : outboxState;
		// The stored count is replaced with the persisted version before the list reads it.
		state.version = persistence.getVersion();

		FolderIcon icon = new FolderIcon((byte) (str.equals("Drafts") ? 2 : 3));
		// Recipients are shown (showTo is true). Drafts and other folders get different background
		// colours.
		list = new EmailListScreen2(source, new CommandHandler2(
				this, str, persistence), new DeleteConfirm(
				this), true, str.equals("Drafts") ? 0xfff2f2
				: 0xf4fce8, state);
		
		list.statusLabel = icon;
		// Only the Outbox folder gets the contextual menu with the FORCE_OUTBOX entry.
		ChoiceField menu = new ChoiceField(Localizer.getKey("MENU"), Localizer
				.getKey("CONTEXTUAL_EMAIL_MENU"), mainMenuKeys, str
				.equals("Outbox") ? outboxMenuKeys : inboxMenuKeys, this,
				new CommandHandler(this));
		addWidget(menu);
		addWidget(icon);
		addDefaultRow();
		addWidget(list);
		computeContentHeight();
	}

	/**
	 * Stores the given state into the static field for this folder, so the next screen built for
	 * the folder starts from it.
	 */
	protected final void prepare(CacheState state) {
		if (folderName.equals("Drafts")) {
			draftsState = state;
		} else {
			outboxState = state;
		}
	}

	/**
	 * Reached by the left key. Drafts opens the inbox and closes the sent store; other folders
	 * open Drafts.
	 */
	public final void navigate(CacheState state) {
		if (folderName.equals("Drafts")) {
			openInbox(state);
			MessageStore.closeSent();
		} else {
			openDrafts(state);
		}
	}

	/**
	 * Reached by the right key. Drafts opens the outbox; other folders open the sent folder.
	 */
	public final void handleCommand(CacheState state) {
		if (folderName.equals("Drafts")) {
			openOutbox(state);
		} else {
			openSent(state);
		}
	}
}
