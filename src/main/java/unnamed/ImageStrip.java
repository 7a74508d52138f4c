/*
 * A paged vertical list of image attachments under a header line giving their summed byte size.
 * Adding an item selects it and pages forward as needed. Up and down move the selection, and
 * moving past an edge shifts the view by a whole page. Other keys go to the selected item. The
 * page size comes from the height of the first item added, so items are expected to share one
 * height.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class ImageStrip extends Widget
{
	public Vector items;
	/**
	 * Stays -1 until the first item sets it, after which it holds the number of rows per page.
	 */
	private byte pageSize;
	/**
	 * Index of the item painted in the top row.
	 */
	private byte firstVisible;
	public byte selectedIndex;

	private ImageStrip(short height)
	{
		super(ScreenUtil.screenWidth, height, true);
		this.firstVisible = 0;
		this.pageSize = -1;
		this.selectedIndex = 0;
		this.items = new Vector(10);
		setFont(FontRegistry.getDefaultFont());
	}
	
	public ImageStrip(short height, Vector imageAttachments)
	{
		this(height);

		if (imageAttachments != null)
		{
			Enumeration attachments = imageAttachments.elements();
			while (attachments.hasMoreElements())
			{
				addItem((ImageAttachment) attachments.nextElement());
			}
		}
	}

	public final void addItem(ImageAttachment att)
	{
		if (this.pageSize == -1)
		{
			// Rows per page is the widget height divided by the item height; 200 over 50 gives 4.
			// The header band is not subtracted.
			this.pageSize = (byte) (this.height / att.getItemHeight());
		}

		// Each new item starts focused, but paint resets focus so only the selected row shows it.
		att.setFocused(true);
		items.addElement(att);
		
		this.selectedIndex = (byte) (this.items.size() - 1);
		keepSelectionVisibleDown();
	}

	protected final void paint(OffsetGraphics g)
	{
		String imageSize = Localizer.findKey("IMAGE_SIZE");
		StringBuffer imgSize = new StringBuffer(40);
		imgSize.append(imageSize);
		imgSize.append(' ');
		imgSize.append(DateUtil.formatBytes(totalBytes()));

		g.setColor(0xFFFFFF);
		short x = (short) (this.width -
				this.font.stringWidth(imgSize.toString()) >> 1);
		this.font.drawString(g, imgSize.toString(), x, (short) 2);
		
		// The rule sits one pixel under the header text, which starts 2 pixels from the top; rows
		// begin 2 pixels below the rule.
		short y = (short) (2 + this.font.getLineHeight() + 1);
		g.drawLine(0, y, this.width, y);
		y += 2;
		Widget iteItem;
		byte count = (byte) this.items.size();
		byte firstVisible = this.firstVisible;
		// A local copy walks the visible range, so painting never moves the view; at most pageSize
		// rows are drawn, fewer near the end of the list.
		for (byte i = 0; i < this.pageSize && firstVisible < count; ++i, ++firstVisible)
		{
			iteItem = (Widget) this.items.elementAt(firstVisible);
			iteItem.x = 0;
			iteItem.y = (short) (y + (i * iteItem.getItemHeight()));
			iteItem.setFocused(firstVisible == this.selectedIndex);
			iteItem.paintItem(g);
		}
	}

	protected final boolean acceptsKey(int keyCode, int gameAction)
	{
		if (gameAction != Canvas.UP && gameAction != Canvas.DOWN)
		{
			return false;
		}

		return true;
	}

	protected final boolean keyPressed(int keyCode, int gameAction)
	{
		return handleKey(keyCode, gameAction);
	}

	protected final boolean handleKey(int keyCode, int gameAction)
	{
		boolean processed = false;

		if (gameAction == Canvas.UP)
		{
			// This can reach -1 for a moment; keepSelectionVisibleUp clamps it back to 0.
			--this.selectedIndex;
			keepSelectionVisibleUp();
			processed = true;
			requestRepaint();
		}
		else if (gameAction == Canvas.DOWN)
		{
			++this.selectedIndex;
			keepSelectionVisibleDown();
			processed = true;
			requestRepaint();
		}
		else
		{
			// On an empty list, down clamps the selection to -1, and this check then keeps the key
			// from reaching any item.
			if (this.selectedIndex >= 0 && !this.items.isEmpty())
			{
				if (this.selectedIndex >= this.items.size())
				{
					this.selectedIndex = (byte) (this.items.size() - 1);
				}

				Widget item;
				(item = (Widget) this.items.elementAt(this.selectedIndex)).setFocused(true);
				processed = item.handleKey(keyCode, gameAction);
			}
		}

		return processed;
	}

	public final void keepSelectionVisibleDown()
	{
		if (this.selectedIndex >= this.items.size())
		{
			this.selectedIndex = (byte) (this.items.size() - 1);
		}

		// The view moves forward one whole page. With firstVisible 0 and pageSize 4, selecting
		// index 4 sets firstVisible to 4.
		if (this.firstVisible + this.pageSize <= this.selectedIndex)
		{
			this.firstVisible += this.pageSize;
		}
	}

	public final void keepSelectionVisibleUp()
	{
		if (this.selectedIndex < 0)
		{
			this.selectedIndex = 0;
		}

		if (this.firstVisible > this.selectedIndex)
		{
			// The view moves back one page, floored at 0. From firstVisible 4, selecting 3 brings
			// it back to 0.
			this.firstVisible -= this.pageSize;

			if (this.firstVisible < 0)
			{
				this.firstVisible = 0;
			}
		}
	}

	private long totalBytes()
	{
		long len = 0;
		int count = this.items.size();
		for (int i = 0; i < count; ++i)
		{
			ImageAttachment attachment = (ImageAttachment) this.items.elementAt(i);
			// Every item is cast to ImageAttachment, and its raw data length adds to the total
			// shown in the header.
			len += attachment.data.length;
		}

		return len;
	}
}
