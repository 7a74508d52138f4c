package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

public abstract class MailScreen extends ScreenManager {
    /**
     * List of items loaded locally
     */
    protected MailListScreen listScreen;

    /**
     * Source for items currently displayed in the list
     */
    protected AttachmentHolder store = null;

    /**
     * Folder name, also the folder the server searches
     */
    protected String folderName;

    public final MailListScreen getList() {
        return listScreen;
    }

    public final String getAccount() {
        return folderName;
    }

    /**
     * Number of mails asked from the server for one page of search results: the rows of a page
     * of the list on the screen shown now.
     */
    public static int fetchCachedTotal() {
        return ((MailScreen) ScreenManager.getCurrent()).getList().getItemsPerPage();
    }

    public void removeItems(Vector items) {
        listScreen.removeItems(items);
    }

    /**
     * Lays the list out again in the default font, as for a new size, and reads the current page
     * again: after the font changed.
     */
    public final void reload() {
        listScreen.setFont(Fonts.getDefaultFont());
        listScreen.setSize(listScreen.getWidth(), listScreen.getHeight());
        computeContentHeight();
        requestRedraw();
    }

    public final String getFolderName() {
        return folderName;
    }

    /**
     * Runs an EmailFetchTask on the RunnableQueue, passing menu along.
     */
    public final void navigateTo(ScreenManager menu) {
        RunnableQueue.post(new EmailFetchTask(this, menu));
    }

    /**
     * After the error is handled, a minimized application is brought back to the front.
     */
    public void setException(CodedException dx) {
        super.setException(dx);
        // bring the application back to the foreground
        if (Midlet.getInstance().isMinimized()) {
            Midlet.getInstance().maximizeApp();
        }
    }

    public AttachmentHolder getStore() {
        return store;
    }

    /**
     * Prepares this screen before another folder is opened.
     */
    protected abstract void setCurrent(ViewState state);

    /**
     * setCurrent always runs before the new folder screen is created and switched to.
     */
    public final void openFolder(MailScreen menu, ViewState state) {
        setCurrent(state);
        new InboxScreen().navigateTo(menu);

    }

    public final void selectFolder(MailScreen menu, ViewState state) {
        setCurrent(state);
        new SentForm().navigateTo(menu);
    }

    public final void openDrafts(ViewState state) {
        setCurrent(state);
        new MailboxScreen("Drafts").navigateTo(this);
    }

    public final void openOutbox(ViewState state) {
        setCurrent(state);
        new MailboxScreen("Outbox").navigateTo(this);
    }

    /**
     * The list's right key.
     */
    public abstract void onSelect(ViewState state);

    /**
     * The list's left key.
     */
    public abstract void returnTo(ViewState state);
}
