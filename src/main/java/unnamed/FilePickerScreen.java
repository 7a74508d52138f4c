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
		this.parentScreen = screenManager;

		setSoftKeys(
			new SoftKeyItem(
				Localizer.localize("MENU"), Localizer.localize("BACK"),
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
		this.parentScreen = screenManager;

		setSoftKeys(
			new SoftKeyItem(
				Localizer.localize("MENU"), Localizer.localize("BACK"),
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

	public boolean onResult(Object result)
	{
		// Uses ==, so the result must be the very String object Localizer returns, not just equal
		// text.
		if (Localizer.localize("OK") == result)
		{
			BrowserEntry entry = (BrowserEntry) browser.items.elementAt(browser.selectedIndex);
			if (this.fileMode && !browser.currentPath.equals("file:///"))
			{
				callback.onError(browser.currentPath);
			}
			else if (!entry.directory && !entry.fileName.endsWith("/"))
			{
				callback.onError(browser.currentPath + entry.fileName);
			}
		}
		else if (Localizer.localize("CANCEL") == result)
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
