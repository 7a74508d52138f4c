/*
 * Screen that hosts a FileBrowser under OK/CANCEL soft keys and turns the user's choice into a
 * call on its TextCallback. Both constructors set the parent and install soft keys with this
 * screen as their listener. They also add a browser 30 px shorter than the screen; the second
 * constructor also passes a file-mode flag and a starting path. onResult then reports a selection,
 * reports a cancel, or moves the browser up one level.
 */
package unnamed;

/**
 * Custom explorer for browsing files.
 */
public final class FilePickerScreen extends ScreenManager implements
		ResultCallback
{
	public TextCallback callback;
	public FileBrowser browser;
	private boolean fileMode;

	public FilePickerScreen(ScreenManager screenManager, TextCallback callback)
	{
		this.callback = callback;
		this.fileMode = false;
		setParent(screenManager);

		setSoftKeys(
			new SoftKeyItem(
				Localizer.findKey("MENU"), Localizer.findKey("BACK"),
				new String[]
				{
					"OK", "CANCEL"
				}, null, this, this
			)
		);

		browser = new FileBrowser((short) (Screen.height - 30), this);
		addItem(browser);
	}

	public FilePickerScreen(ScreenManager screenManager, TextCallback callback,
			boolean fileMode, String startingPath)
	{
		this.callback = callback;
		this.fileMode = fileMode;
		setParent(screenManager);

		setSoftKeys(
			new SoftKeyItem(
				Localizer.findKey("MENU"), Localizer.findKey("BACK"),
				new String[]
				{
					"OK", "CANCEL"
				}, null, this, this
			)
		);

		browser = new FileBrowser((short) (Screen.height - 30), fileMode,
				startingPath, this);
		addItem(browser);
	}

	/**
	 * Always returns true, so every soft-key result counts as handled here.
	 */
	public boolean onResult(Object result)
	{
		if (Localizer.findKey("OK") == result)
		{
			BrowserEntry entry = (BrowserEntry) browser.items.elementAt(browser.currentIndex);
			if (this.fileMode && !browser.currentPath.equals("file:///"))
			{
				callback.onError(browser.currentPath);
			}
			else if (!entry.isParentEntry && !entry.name.endsWith("/"))
			{
				callback.onError(browser.currentPath + entry.name);
			}
		}
		else if (Localizer.findKey("CANCEL") == result)
		{
			callback.onCancel();
		}
		else if (browser.goUp())
		{
			callback.onCancel();
		}

		return true;
	}
}
