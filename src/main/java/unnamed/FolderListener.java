package unnamed;

/**
 * Row handler of the Drafts and Outbox lists: the chosen record is read in full from its store and
 * opened in ComposeScreen2.
 */
public final class FolderListener implements ResultCallback {

    private MailboxScreen screen;
    private String folderName;
    private EntryStore store;

    public FolderListener(MailboxScreen screen, String folderName, EntryStore store) {
        this.screen = screen;
        this.folderName = folderName;
        this.store = store;
    }

    /**
     * The result must be a MailRecord of this.folderName. True is returned even after an error.
     */
    public final boolean onResult(Object result) {
        try {
            MailRecord rec = (MailRecord) result;
            store.loadEntry(rec);
            ComposeScreen2 nextScreen = new ComposeScreen2();
            nextScreen.openMessage(this.screen, rec);
            nextScreen.refresh();
        } catch (Throwable e) {
            DataAdapter.report(e, this.screen);
        }
        return true;
    }
}
