/*
 * Background job that loads a page of count emails into a list screen while the status bar shows a
 * checked operation, then clears the screen's fetching flag.
 */
package unnamed;

import java.util.Vector;

final class MailFetchTask implements Runnable {

	private int count;

	private final EmailListScreen2 screen;

	public MailFetchTask(EmailListScreen2 screen, int count) {
		this.screen = screen;
		this.count = count;
	}

	public final void run() {
		try {
			StatusBar statusBar = StatusBar.getInstance();
			MailClient client = MailClient.getInstance();
			ScreenManager2 owner = ((Widget) screen).screen;
			ThemeImages.initImages();
			statusBar.startCheckedOperation(client, "GET_EMAILS_MSG",
					owner);

			// loadPage blocks, so this task must run off the UI thread.
			Vector newItems = screen.loadPage(count);

			screen.setItems(newItems);
			StatusBar.getInstance().cancel();
		} catch (Throwable t) {
			ErrorLogger.log(t, ((Widget) screen).screen);
		}		
		// This sits after the catch-all, so fetching is cleared on success and on failure alike.
		screen.fetching = false;
	}
	
}
