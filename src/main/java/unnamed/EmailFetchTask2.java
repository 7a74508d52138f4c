/*
 * Fetches one page of mail for a list screen off the UI thread. It starts the GET_EMAILS_MSG
 * progress over the screen's parent, fetches the page at index, hands the items to the screen and
 * stops the progress. Errors are reported against the parent.
 */
package unnamed;

import java.util.Vector;

final class EmailFetchTask2 implements Runnable {
	private int index;
	private final MailListScreen screen;

	public EmailFetchTask2(MailListScreen screen, int index) {
		this.screen = screen;
		this.index = index;
	}

	public final void run() {
		try {
			TransferProgress progress = TransferProgress.getInstance();
			SyncClient client = SyncClient.getInstance();
			ScreenManager manager = this.screen.parent;
			IconCache.getInstance().initToolbarButtons();
			progress.restart(client, "GET_EMAILS_MSG", manager);
			Vector items = MailListScreen.fetchPage(this.screen, this.index);
			this.screen.refreshItems(items);
			TransferProgress.getInstance().cancel();
		} catch (Throwable e) {
			DataAdapter.report(e, this.screen.parent);
		}

		// This runs after both success and failure, so the screen's pending-load flag is cleared
		// either way.
		MailListScreen.clearLoadPending(this.screen);
	}
}
