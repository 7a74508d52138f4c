/*
 * Runs as a background task that opens the attachment of the action's item in a new list screen.
 * It shows a downloading status on the action's screen and fetches a count for the attachment id.
 * It then wraps the item name and that id in a BufferedCursor, shows it in a new ListScreen, and
 * selects the first entry. Any throwable goes to DataAdapter.report with the action's screen.
 */
package unnamed;

final class DownloadTask implements Runnable {
	private final ActionHandler action;

	private DownloadTask(ActionHandler action, byte dummy) {
		this.action = action;
	}

	public final void run() {
		try {
			SyncClient client = SyncClient.getInstance();
			TransferProgress.getInstance().restart(client,
				"DOWNLOADING_ATTACHMENT", action.screen);

			String uid = action.item.attachId;
			int size = client.fetchUnreadCount(uid);

			NameValuePair part = new NameValuePair(action.item.name,
				uid + "_");

			BufferedCursor items = new BufferedCursor(part, size);

			ListScreen attachments = new ListScreen(action.screen, null);
			attachments.viewer.setList(items);

			// The progress display is cancelled only after the list is built, and before the first
			// entry is selected.
			TransferProgress.getInstance().cancel();

			attachments.selectIndex(0);
		} catch (Throwable e) {
			DataAdapter.report(e, action.screen);
		}
	}

	/**
	 * The public-facing constructor delegates to the private one; the byte argument is not used.
	 */
	DownloadTask(ActionHandler action) {
		this(action, (byte) 0);
	}
}
