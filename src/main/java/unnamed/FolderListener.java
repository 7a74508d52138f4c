package unnamed;

public final class FolderListener implements ResultCallback {

    private MailboxScreen screen;
    private String folderName;
    private EntryStore persistence;

    public FolderListener(MailboxScreen mailbox, String folderName, EntryStore store) {
        this.screen = mailbox;
        this.folderName = folderName;
        this.persistence = store;
    }

    /**
     * The result must be a MailRecord. It is read in full from the store first, then opened in
     * OutboxScreen for "Outbox" and in ComposeScreen2 otherwise. True is returned even after an
     * error.
     */
    public final boolean onResult(Object result) {
        try {
            MailRecord rec = (MailRecord) result;
            persistence.loadEntry(rec);
            if ("Outbox".equals(this.folderName)) {
                OutboxScreen queued = new OutboxScreen();
                queued.display(this.screen, rec);
                queued.refresh();
                return true;
            }
            ComposeScreen2 nextScreen = new ComposeScreen2();
            nextScreen.openMessage(this.screen, rec);
            nextScreen.refresh();
        } catch (Throwable e) {
            DataAdapter.report(e, this.screen);
        }
        return true;
    }
}
