/*
 * Adapts an HttpFetcher to the Supplier interface by returning its read response on each get, and
 * offers a static helper that strips one Vector's elements from another.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ItemSource implements Supplier
{
	private HttpFetcher fetcher;

	public ItemSource(HttpFetcher fetcher)
	{
		this.fetcher = fetcher;
	}

	public final Object get()
	{
		return fetcher.readResponse();
	}

	public ItemSource()
	{
	}

    public static void removeAll(Vector items, Vector itemsToDelete)
	{
		if (items == null || itemsToDelete == null)
		{
			return;
		}
		Object item;
		// Each element is removed only after it is read, in the loop update; removeElement drops
		// only the first equal match.
		for (Enumeration e = itemsToDelete.elements(); e.hasMoreElements(); items.removeElement(item))
		{
			item = e.nextElement();
		}
	}
}
