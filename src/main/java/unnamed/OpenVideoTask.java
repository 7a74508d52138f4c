package unnamed;

final class OpenVideoTask implements Runnable {
    private final VideoOpener opener;

    private OpenVideoTask(VideoOpener opener, byte unused) {
        this.opener = opener;
    }

    OpenVideoTask(VideoOpener opener) {
        this(opener, (byte) 0);
    }

    /**
     * Shows progress while the server opens the message's video. A nonzero status is shown as the
     * error text looked up by its decimal string, so 7 looks up "7".
     */
    public final void run() {
        try {
            ServerSession session = ServerSession.getInstance();
            ProgressScreen.getInstance().show(session, "OPENING_VIDEO", this.opener.screen);

            byte statusCode = session.openVideo(this.opener.message.id);
            ProgressScreen.getInstance().hide();
            if (statusCode != 0) {
                this.opener.screen.showError(ErrorMessages.get(String.valueOf(statusCode)));
            }
        } catch (Throwable t) {
            this.opener.screen.abort();
            ErrorHandler.handle(t, this.opener.screen);
        }
    }
}
