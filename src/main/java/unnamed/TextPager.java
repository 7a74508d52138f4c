/*
 * Splits a text into pages, each a TextSpan of components with a start and end character offset.
 * The pager also tracks a current page and an item index within it. Pages are built by addPage,
 * then addComponent on the open page. attach and fillPosition convert between a DocumentCursor and
 * the page/item pair. locate searches the pages for a cursor's component and offset.
 */
package unnamed;

import java.util.Vector;

/**
 * Keeps the pages a text is split into and the current position in them.
 */
public final class TextPager
{
	public TextSpan getPage(int pageNum)
	{
		return (TextSpan) pages.elementAt(pageNum);
	}

	public void nextPage()
	{
		if (!isAtEnd())
		{
			pageIndex++;
			clampIndex();
		}
	}

	public void addComponent(Component part, int start, int end)
	{
		TextSpan p = openPage;
		// Only the first component sets the page's start offset, while each added component moves
		// the end offset.
		if (p.parts.size() == 0)
			p.startOffset = start;
		p.endOffset = end;

		p.parts.addElement(part);
	}

	public void addPage()
	{
		openPage = new TextSpan();
		pages.addElement(openPage);
	}

	public String toString()
	{
		return "@@" + pageIndex + "@@";
	}

	// Cache of all displayable pages
	Vector pages = new Vector();
	// Current page index
	int pageIndex = 0;
	// Item index within the current page
	int itemIndex = 0;

	private TextSpan openPage;

	public TextPager()
	{
		// Starts with one empty page, so currentPage and getPage(size - 1) always find an element.
		addPage();
	}

	public void setItemOnLastPage(int itemIndex)
	{
		this.itemIndex = itemIndex;
		pageIndex = pages.size() - 1;
		clampIndex();
	}

	public void attach(DocumentCursor loc)
	{
		if (loc == null)
		{
			pageIndex = 0;
			itemIndex = 0;
			return;
		}

		int[] result = locate(loc);
		if (result != null)
		{
			pageIndex = result[0];
			itemIndex = result[1];
		}
	}

	public void fillPosition(DocumentCursor pos)
	{
		TextSpan page = currentPage();
		int idx = itemIndex;
		boolean done = false;
		int off = 0;
		int pageItems = page.length();

		// An empty page, or one holding a single zero-length component, maps to item 0, offset 0.
		if ((page.parts.size() == 0)
			|| ((page.parts.size() == 1)
				&& (((Component) page.parts.elementAt(0)).getLength() == 0)))
		{
			pos.itemIndex = 0;
			pos.charOffset = 0;
			return;
		}

		// An index equal to the page length means after the last character, one past endOffset.
		if (idx == pageItems)
		{
			pos.itemIndex = pos.getParagraph().indexOfElement(page.lastPart());
			pos.charOffset = page.endOffset + 1;
			return;
		}

		for (int i = 0; i < page.parts.size() & !done; i++)
		{
			Component part = (Component) page.parts.elementAt(i);
			int len = part.getLength();
			if (i == page.parts.size() - 1)
				len -= len - (page.endOffset + 1);
			// The first part loses its leading startOffset characters. A single part with start 2
			// and end 6 thus counts 5.
			if (i == 0)
				len -= page.startOffset;
			// The first part whose running total passes idx holds the position; the offset is
			// added back for part 0.
			if (off + len >= idx + 1)
			{
				pos.itemIndex = pos.getParagraph().indexOfElement((Component) page.parts.elementAt(i));
				pos.charOffset = (idx - off) + (i == 0 ? page.startOffset : 0);
				done = true;
			}
			off += len;
		}
	}

	public TextSpan currentPage()
	{
		return (TextSpan) pages.elementAt(pageIndex);
	}

	public boolean isAtEnd()
	{
		return this.pageIndex >= (pages.size() - 1);
	}

	public int offsetOf(DocumentCursor loc)
	{
		int[] result = locate(loc);
		return result == null ? -1 : result[0];
	}

	public boolean isAtStart()
	{
		return pageIndex == 0;
	}

	void clampIndex()
	{
		// Non-final pages allow at most length - 1, while the final page also allows length, the
		// end position.
		itemIndex = Math.min(itemIndex, currentPage().length()
			- (isAtEnd() ? 0 : 1));
	}

	private int[] locate(DocumentCursor loc)
	{
		int off = 0;
		int pageCount = pages.size();
		Component owner = loc.getComponent();
		int caretOffset = loc.charOffset;

		TextSpan lastPage = getPage(pages.size() - 1);
		// A caret at the very end of the last component maps to the last page's end position.
		if ((owner == lastPage.lastPart()) && lastPage.lastPart().getLength() == caretOffset)
		{
			int[] r = new int[2];
			r[0] = pages.size() - 1;
			r[1] = lastPage.length();
			return r;
		}

		for (int i = off; i < pageCount; i++)
		{
			TextSpan page = (TextSpan) pages.elementAt(i);
			int idx = page.offsetOf(owner, caretOffset);
			if (idx < 0)
				continue;
			int[] r = new int[2];
			r[0] = i;
			r[1] = idx;
			return r;
		}
		return null;
	}
}
