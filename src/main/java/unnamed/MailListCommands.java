package unnamed;

public final class MailListCommands extends MailCommandHandler
{
	private MailScreen listener = null;
	
	public MailListCommands(SearchResultsScreen form, MailScreen listener)
	{
		super(form);
		this.listener = listener;
	}

	public final boolean handleCommand(Object command)
	{
		boolean result = false;
		// Commands are matched by reference, so they must be the objects returned by findKey.
		if (Localizer.findKey("BACK") == command)
		{
			listener.refresh();
			result = true;
		} else if (Localizer.findKey("SEARCH") == command)
		{
			// Returns false even though the search screen was opened.
			new SearchScreen(screen, listener).show(false);
		} else
		{
			result = super.handleCommand(command);
		}
		return result;
	}
}
