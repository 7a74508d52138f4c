package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

public abstract class MailFolderScreen extends ScreenManager2 {
    /**
     * List of items loaded locally
     */
    protected EmailListScreen2 emailList;

    /**
     * Inbox id, loaded on first use
     */
    private static int inboxId = -1;

    /**
     * Source for items currently displayed in the list
     */
    protected ItemSource source = null;

    /**
     * Screen title
     */
    protected String title;

    public final EmailListScreen2 getEmailList() {
        return emailList;
    }

    public final int getOffset() {
        return emailList.emailCount;
    }

    /**
     * Cached after the first read; -1 means not yet read, so an id of -1 is read again on every
     * call. Reading builds and loads a temporary InboxScreen.
     */
    public static int getInboxId() {
        if (inboxId == -1) {
            InboxScreen tmpScr = new InboxScreen();
            // load a temporary inbox screen to read the id
            tmpScr.ensureLoaded();
            inboxId = tmpScr.emailList.inboxId;
        }
        return inboxId;
    }

    public final int getUnreadCount() {
        return emailList.countUnread(1, Long.MAX_VALUE, true);
    }

    public void setItems(Vector items) {
        emailList.setItems(items);
    }

    public final void selectFirst() {
        emailList.select(emailList.defaultIndex);
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Runs an EmailsFetchTask on the SerialRunner, passing menu along.
     */
    public final void switchTo(ScreenManager2 menu) {
        SerialRunner.execute(new EmailsFetchTask(this, menu));
    }

    /**
     * After the error is handled, a minimized application is brought back to the front.
     */
    public void handleError(LocalizedException dx) {
        super.handleError(dx);
        // bring the application back to the foreground
        if (Midlet.getInstance().isMinimized()) {
            Midlet.getInstance().maximizeApp();
        }
    }

    public ItemSource getSource() {
        return source;
    }

    /**
     * Prepares this screen before another folder is opened.
     */
    protected abstract void prepare(CacheState cache);

    /**
     * prepare always runs before the new folder screen is created and switched to.
     */
    public final void openInbox(CacheState cache) {
        prepare(cache);
        new InboxScreen().switchTo(this);

    }

    public final void openSent(CacheState cache) {
        prepare(cache);
        new SentScreen().switchTo(this);
    }

    public final void openDrafts(CacheState cache) {
        prepare(cache);
        new MailFolderScreen2("Drafts").switchTo(this);
    }

    public final void openOutbox(CacheState cache) {
        prepare(cache);
        new MailFolderScreen2("Outbox").switchTo(this);
    }

    public abstract void handleCommand(CacheState cache);

    public abstract void onCommand(CacheState cache);
}
