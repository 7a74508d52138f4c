package unnamed;

public final class MailListCommands extends MailCommandHandler
{
	private MailScreen parentScreen = null;
	
	public MailListCommands(SearchResultsScreen resultsScreen, MailScreen parentScreen)
	{
		super(resultsScreen);
		this.parentScreen = parentScreen;
	}

	public final boolean onResult(Object command)
	{
		boolean result = false;
		// Commands are matched by reference, so they must be the objects returned by Localizer.get.
		if (Localizer.findKey("BACK") == command)
		{
			parentScreen.refresh();
			result = true;
		} else if (Localizer.findKey("SEARCH") == command)
		{
			// Returns false even though the search screen was opened.
			screen.showDialog(new SearchScreen(screen, parentScreen), false);
		} else
		{
			result = super.onResult(command);
		}
		return result;
	}
}
