/*
 * Shows an attachment's content in a full-width text editor on its own screen. run builds that
 * screen with a one-item BACK menu that routes commands to this object, shows it, then fetches the
 * attachment by the owner's attachment id while the status bar reports the download. onCommand
 * sends the user back to the owner's screen.
 */
package unnamed;

final class AttachmentDownloader2 implements CommandListener, Runnable {

	private final WidgetFactory owner;
	
	
	private AttachmentDownloader2(WidgetFactory attWidget, byte placeholder) {
		this.owner = attWidget;
	}

	AttachmentDownloader2(WidgetFactory attWidget) {
		this(attWidget, (byte) 0);
	}

	/**
	 * Returns to the owner's screen on BACK.
	 */
	public final boolean onCommand(Object cmd) {
		// Compares by reference, so cmd must be the very object Localizer hands out for that key.
		// The method returns true whatever the command is.
		if (Localizer.getKey("BACK") == cmd) {
			owner.screen.refresh();
		}
		return true;
	}

	public final void run() {		

		try {
			TextEditor editor = WidgetFactory.createEditor(ScreenUtil
					.screenWidth);
			ScreenManager2 screen = new ScreenManager2();
			screen.setMenu(new ChoiceField(
					Localizer.getKey("MENU"), Localizer
							.getKey("BACK"),
							new String[] { "BACK" }, null, screen, this));
			screen.addWidget(editor);
			screen.refresh();
			MailClient client = MailClient.getInstance();

			StatusBar statusBar = StatusBar.getInstance();
			statusBar.startOperation(client,
					"DOWNLOADING_ATTACHMENT", screen);
			// This blocking fetch runs after the status bar operation starts, so the progress
			// display covers the whole download.
			editor.setContent(client
					.attachmentOf(owner.attachment.id));
			StatusBar.getInstance().cancel();
		} catch (Throwable t) {
			// On any failure, including errors, the owner's screen is shown again before logging,
			// so the error is reported against a visible screen.
			owner.screen.refresh();
			ErrorLogger.log(t, owner.screen);
		}		

	}
	
	
}
