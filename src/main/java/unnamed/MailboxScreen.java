/*
 * A list screen for one named mail folder. buildScreen wraps the folder's EntryStore in a
 * DataAdapter and creates a MailListScreen from the saved ViewState. It then sets menu soft keys
 * and places the folder icon above the list. The Drafts folder keeps its ViewState in its own
 * static slot, and every other folder shares the other slot, so a rebuilt screen resumes where the
 * last one left off. returnTo and onSelect lead to different places depending on whether this
 * folder is Drafts.
 */
package unnamed;

public final class MailboxScreen extends MailScreen {
    /**
     * The context menu for every folder except Outbox.
     */
    private static String[] inboxCommands = {
            "NEW_MAIL",
            "DELETE_EMAIL_LIST",
            "MARK_UNMARK",
            "MARK_ALL",
            "UNMARK_ALL",
    };

    /**
     * The Outbox variant, which adds FORCE_OUTBOX.
     */
    private static String[] outboxCommands = {
            "NEW_MAIL",
            "DELETE_EMAIL_LIST",
            "MARK_UNMARK",
            "MARK_ALL",
            "UNMARK_ALL",
            "FORCE_OUTBOX",
    };

    /**
     * These are static, so a saved state outlives any one MailboxScreen instance. Drafts uses
     * draftsState, and all other folders share inboxState.
     */
    private static ViewState draftsState = new ViewState();
    private static ViewState inboxState = new ViewState();

    /**
     * Commands of the main menu.
     */
    private static final String[] pageCommands = {
            "NEXT_PAGE", "PREVIOUS_PAGE",
            "LAST_PAGE", "FIRST_PAGE",
            "ACCOUNT_INFO", "CONFIGURATION",
            "ABOUT", "MONITORIZE",
            "EXIT"
    };

    static {
        String[] commandsWithHelp = {
                "NEXT_PAGE", "PREVIOUS_PAGE",
                "LAST_PAGE", "FIRST_PAGE",
                "ACCOUNT_INFO", "CONFIGURATION",
                "ABOUT", "MONITORIZE",
                "HELP", "EXIT"
        };
    }

    public MailboxScreen(String folder) {
        // folderName must be set before buildScreen, because buildScreen reads it throughout.
        folderName = folder;
        buildScreen();
    }

    /**
     * From Drafts, this calls openFolder and then closes the sent store. From any other folder, it
     * opens Drafts.
     */
    public final void returnTo(ViewState current) {
        if (folderName.equals("Drafts")) {
            openFolder(this, current);
            MessageStore2.closeSent();
            return;
        }
        openDrafts(current);
    }

    /**
     * From Drafts, this opens the outbox. Otherwise it delegates to selectFolder.
     */
    public final void onSelect(ViewState current) {
        if (folderName.equals("Drafts")) {
            openOutbox(current);
            return;
        }
        selectFolder(this, current);
    }

    /**
     * Stores the state in the static slot that buildScreen reads the next time this kind of folder
     * is built.
     */
    protected final void setCurrent(ViewState current) {
        if (folderName.equals("Drafts")) {
            draftsState = current;
            return;
        }
        inboxState = current;
    }

    protected final void buildScreen() {
        // The raw EntryStore feeds the count and the FolderListener, while the list reads through
        // the DataAdapter wrapper.
        EntryStore store = new EntryStore(folderName);
        this.store = new DataAdapter(store);
        ViewState state;
        if (folderName.equals("Drafts")) {
            state = draftsState;
        } else {
            state = inboxState;
        }
        // The saved count is refreshed from the store before the list is built from the state.
        state.count = store.count();
        // Drafts gets icon variant 2 and the first of the two int values passed below. Every other
        // folder gets variant 3 and the second value.
        FolderIcon icon = new FolderIcon(folderName.equals("Drafts")
                ? (byte) 2 : (byte) 3);
        super.listScreen = new MailListScreen(this.store,
                new FolderListener(this, folderName, store),
                new ConfirmDeleteAction(this), true,
                folderName.equals("Drafts")
                        ? 16773874 : 16055528,
                state);
        super.listScreen.setPageLabel(icon);

        setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), Localizer.findKey("CONTEXTUAL_EMAIL_MENU")
                , pageCommands, folderName.equals("Outbox")
                ? outboxCommands : inboxCommands, this, new MailCommandHandler(this)));

        // The icon goes on the first row and the list on the next. computeContentHeight runs after
        // both have been added.
        addItem(icon);
        newRow();
        addItem(super.listScreen);
        computeContentHeight();
    }
}
