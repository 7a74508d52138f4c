package unnamed;

final class OpenVideoTask implements Runnable {
    private final ActionHandler opener;

    private OpenVideoTask(ActionHandler opener, byte unused) {
        this.opener = opener;
    }

    OpenVideoTask(ActionHandler opener) {
        this(opener, (byte) 0);
    }

    /**
     * Shows progress while the server opens the attachment's video. A nonzero status is shown as the
     * error text looked up by its decimal string, so 7 looks up "7".
     */
    public final void run() {
        try {
            SyncClient session = SyncClient.getInstance();
            TransferProgress.getInstance().restart(session, "OPENING_VIDEO", this.opener.screen);

            byte statusCode = session.openUrl(this.opener.item.attachId);
            TransferProgress.getInstance().cancel();
            if (statusCode != 0) {
                this.opener.screen.showErrorDialog(Localizer.findKey(String.valueOf(statusCode)));
            }
        } catch (Throwable t) {
            TransferProgress.getInstance().cancel();
            DataAdapter.report(t, this.opener.screen);
        }
    }
}
