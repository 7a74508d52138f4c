package unnamed;

public final class MailListCommands extends MailCommandHandler
{
	private MailScreen listener = null;
	
	public MailListCommands(SearchResultsScreen form, MailScreen listener)
	{
		super(form);
		this.listener = listener;
	}

	public final boolean onResult(Object command)
	{
		boolean result = false;
		// Commands are matched by reference, so they must be the objects returned by Localizer.get.
		if (Localizer.findKey("BACK") == command)
		{
			listener.refresh();
			result = true;
		} else if (Localizer.findKey("SEARCH") == command)
		{
			// Returns false even though the search screen was opened.
			screen.showDialog(new SearchScreen(screen, listener), false);
		} else
		{
			result = super.onResult(command);
		}
		return result;
	}
}
