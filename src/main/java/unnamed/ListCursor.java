package unnamed;

/**
 * Result of a poll (p): count = new mail, limit = seconds since the server last checked the
 * mailbox, expired = that check is newer than the login, selected = seconds to the next check.
 */
public final class ListCursor
{
	public boolean active;

	int offset;

	public int selected;

	public int count;

	public int limit;

	public boolean expired;

	public ListCursor()
	{
		this.active = true;
		this.offset = 0;
		// -1 means nothing is selected yet.
		this.selected = -1;
		this.count = 0;
	}
}
