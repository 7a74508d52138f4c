/*
 * Downloads an attachment's text into a new editor screen on a background thread, showing transfer
 * progress over that screen while loading. The same object is the soft-key callback, so BACK
 * returns to the handler's screen. Any failure restores the handler's screen and reports the error
 * there.
 */
package unnamed;

final class AttachmentDownloadTask implements ResultCallback, Runnable {
	private final ActionHandler handler;

	private AttachmentDownloadTask(ActionHandler handler, byte marker) {
		this.handler = handler;
	}

	public final boolean onResult(Object result) {
		// The result is compared by identity with the localized BACK key, so only that exact
		// object triggers the refresh; every result is reported as handled.
		if(Localizer.findKey("BACK") == result) {
			this.handler.screen.refresh();
			return true;
		}

		return true;
	}

	public final void run() {
		try {
			TextEditor editor = ActionHandler.newEditor(Screen.width);
			ScreenManager manager;
			(manager = new ScreenManager()).setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), Localizer.findKey("BACK"), new String[]{"BACK"}, null, manager, this));
			manager.addItem(editor);
			manager.refresh();
			SyncClient client = SyncClient.getInstance();
			TransferProgress.getInstance().restart(client, "DOWNLOADING_ATTACHMENT", manager);
			// The progress started just above covers this blocking fetch of the text stored under
			// the item's attachment id.
			editor.loadText(client.getPreference(this.handler.item.attachId));
			TransferProgress.getInstance().cancel();
		} catch (Throwable e) {
			this.handler.screen.refresh();
			DataAdapter.report(e, this.handler.screen);
		}
	}

	AttachmentDownloadTask(ActionHandler handler) {
		this(handler, (byte)0);
	}
}
