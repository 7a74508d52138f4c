package unnamed;

/**
 * Cursor for item list operations.
 */
public final class ListCursor
{
	public boolean active;

	int offset;

	public int selected;

	public int count;

	public ListCursor()
	{
		this.active = true;
		this.offset = 0;
		// -1 means nothing is selected yet.
		this.selected = -1;
		this.count = 0;
	}
}
