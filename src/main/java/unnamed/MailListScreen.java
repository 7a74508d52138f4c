/*
 * Shows the mailbox one page at a time. When AdManager has a current ad (hasFooterPage), an ad row
 * takes the first slot of page one. Paging works from an absolute selectedIndex: fetchItems turns
 * it into a page range and asks the AttachmentHolder for it, updateRows precomputes the cell
 * strings, and render paints them from cellTexts. Keys move the selection, change pages, edit the
 * selection table that travels in ViewState, or pass messages to the listener or the delete
 * confirmation. Loads can run on RunnableQueue, and loadPending blocks key handling until
 * clearLoadPending runs.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MailListScreen extends FormItem
{
	static
	{
		String keys[] = {
			Localizer.findKey("READ"),
			Localizer.findKey("REPLY"),
			Localizer.findKey("REPLY_ALL"),
			Localizer.findKey("FORWARD"),
			Localizer.findKey("MARK_UNMARK"),
			Localizer.findKey("DELETE_EMAIL_LIST"),
		};
		
		String keysWithListen[] = {
			Localizer.findKey("READ"),
			Localizer.findKey("REPLY"),
			Localizer.findKey("REPLY_ALL"),
			Localizer.findKey("FORWARD"),
			Localizer.findKey("MARK_UNMARK"),
			Localizer.findKey("DELETE_EMAIL_LIST"),
			Localizer.findKey("LISTEN"),
		};
	}

	/**
	 * Messages of the current page only, at most itemsPerPage; cellTexts and render use the same
	 * positions.
	 */
	private Vector items;
	/**
	 * Absolute index of the selected message across the whole mailbox, not a position within the
	 * page.
	 */
	private int selectedIndex;
	/**
	 * Total message count; paging and bounds use it rather than items.size().
	 */
	private int itemCount;

	/**
	 * Rows that fit the list height, computed in setHeight; it is zero until then, and every page
	 * calculation divides by it.
	 */
	private byte itemsPerPage;
	private FolderIcon pageLabel;

	private AttachmentHolder holder;
	private ResultCallback actionListener;
	private ConfirmDeleteAction confirmDelete;

	private short[] columnPositions, columnWidth;
	private byte rowHeight;
	/**
	 * One String[4] per entry in items (sender or recipient, time or date, subject, size), rebuilt
	 * by updateRows whenever items changes.
	 */
	private String[][] cellTexts = null;
	/**
	 * Entries with a timestamp at or above this get the highlight background in render.
	 */
	private long cutoffTime = Long.MAX_VALUE;
	private int startY = 13330;
	/**
	 * Keyed by EmailMessage.getKey(); taken from the ViewState given to the constructor and handed
	 * back in saveState, so marks survive leaving and returning.
	 */
	private Hashtable selection;
	private boolean showRecipients;
	/**
	 * Set when an async load is posted; while it is true, handleKeyReleased swallows every key.
	 */
	private boolean loadPending = false;
	/**
	 * hasFooterPage shifts every page boundary by one slot for the ad row. atLastPage is true
	 * while the ad row, not a message, is selected, and also while the list is empty.
	 */
	private boolean hasFooterPage = false, atLastPage = false;
	/**
	 * Forces setHeight to redo row layout and reload the page; set by setSize and when the
	 * rows-per-page count changes.
	 */
	private boolean needsLayout = false;


	public MailListScreen(AttachmentHolder attachments, ResultCallback listener, ConfirmDeleteAction confirmAction,
			boolean showRecipients, int startY, ViewState savedState)
	{
		super(Screen.width, (short)(Screen.height-19-30), true);
		setFont(Fonts.getDefaultFont());
		this.selectedIndex = savedState.index;
		this.selection = savedState.values;
		this.cutoffTime = savedState.timestamp;
		this.itemCount = savedState.count;
		
		// An empty list starts with the ad row as the selection, so getSelectedItem returns null.
		atLastPage = (itemCount == 0);
		
		this.actionListener = listener;
		this.confirmDelete = confirmAction;
		items = new Vector();
		this.holder = attachments;
		this.showRecipients = showRecipients;
		this.startY = startY;
	}

	/**
	 * Heights must give at least one row, because the paging code divides by itemsPerPage. After
	 * setSize the rows are laid out again even at the same height, for a new font.
	 */
	public final void setHeight(short height)
	{
		if (height != this.height || needsLayout)
		{
			this.height = height;
			// Each row holds two text lines, so its height is twice the font baseline; a baseline
			// of 10 gives 20-pixel rows.
			rowHeight = (byte)(font.getBaseline() << 1);

			byte highestItemsPerPage = (byte)(height / rowHeight);
			if (highestItemsPerPage != itemsPerPage)
				needsLayout = true;
			itemsPerPage = highestItemsPerPage;

			// Spare pixels below the last full row become one extra, partly cut-off row when
			// within 6 pixels of a full row; otherwise they are spread over the rows if there is
			// at least one per row. Example: height 130 with 20-pixel rows gives 6 rows and 10
			// spare; 10 < 14 and 10 >= 6, so rows grow to 21.
			int bottomSpace = height % rowHeight;
			if (bottomSpace >= rowHeight - 6)
			{
				itemsPerPage++;
			}
			else if (bottomSpace >= itemsPerPage)
			{
				rowHeight += bottomSpace / itemsPerPage;
			}
		
			AdManager.getInstance().setScale((byte) rowHeight);
			updateRows();
		}
		
		// Page boundaries depend on itemsPerPage, so the page for the current selection is fetched
		// again.
		if ( needsLayout )
		{
			loadItems(selectedIndex);
			needsLayout = false;
		}
	}

	public final int getItemsPerPage()
	{
		return itemsPerPage;
	}

	public final void setPageLabel(FolderIcon pageLabel)
	{
		this.pageLabel = pageLabel;
	}

	public final int getItemCount()
	{
		return itemCount;
	}

	public final void setItems(Vector items)
	{
		this.items = items;
	}

	/**
	 * Adds delta to the total, sets the highlight cutoff, and clamps the selection to the new last
	 * index before loading that page, asynchronously when asked. With itemCount 5 and
	 * selectedIndex 7, index becomes 4. Clearing atLastPage makes a message, not the ad row, the
	 * selection. If the total reaches zero, index is -1 and an empty page is loaded.
	 */
	public final int addItemsAndSelect(int delta, long cutoffTime, boolean asyncLoad)
	{
		itemCount += delta;
		this.cutoffTime = cutoffTime;
		int index = selectedIndex < itemCount ? selectedIndex : itemCount - 1;
		atLastPage = false;

		if (asyncLoad)
		{
			loadItemsAsync(index);
		} else
		{
			loadItems(index);
		}
		return index;
	}

	public final int selectNextItem()
	{
		return addItemsAndSelect(1, Long.MAX_VALUE, true);
	}

	public final void refreshItems(Vector items)
	{
		this.items = items;
		// cellTexts must be rebuilt before repainting, because render reads it row by row.
		updateRows();
		notifyRepaint();
	}

	/**
	 * Maps the absolute selection to a row of the current page. After page one, the ad slot shifts
	 * offsets by one, and the remainder by itemsPerPage picks the row. Example: 6 rows with an ad
	 * and selectedIndex 5 give page (5+1)/6+1 = 2 and offset 6 % 6 = 0, the first row. The
	 * message's mailbox is set to the id of the nearest neighbour for which isValidType holds, the
	 * previous row first, or to null.
	 */
	public final EmailMessage getSelectedItem()
	{
		if (atLastPage)
		{
			return null;
		}
		int page = currentPageNumber();

		int index = selectedIndex + (page > 1 && hasFooterPage ? 1 : 0);
		index = index % itemsPerPage;
		if (items != null && index < items.size() && index >= 0)
		{
			EmailMessage em = (EmailMessage) items.elementAt(index);
			em.mailbox = null;
			if (index - 1 >= 0)
			{
				EmailMessage prev = (EmailMessage) items.elementAt(index - 1);
				if (prev.isValidType())
				{
					em.mailbox = prev.id;
				}
			}
			if (em.mailbox == null && index + 1 < items.size())
			{
				EmailMessage next = (EmailMessage) items.elementAt(index + 1);
				if (next.isValidType())
				{
					em.mailbox = next.id;
				}
			}
			return em;
		}
		return null;
	}

	/**
	 * Loads the first message of the next page, one earlier when the ad takes a slot: with 6 rows
	 * and an ad, leaving page 1 selects index 5.
	 */
	public final void nextPage()
	{
		int page = currentPageNumber();
		if (page < pageCount())
		{
			atLastPage = false;
			loadItemsAsync(page * itemsPerPage - (hasFooterPage? 1 : 0));
		}
	}

	/**
	 * Selects the last message of the preceding page: with 6 rows and an ad, from page 3 it loads
	 * index 2*6-1-1 = 10, the end of page 2 (indexes 5 to 10).
	 */
	public final void previousPage()
	{
		int page = currentPageNumber();
		if (page > 1)
		{
			loadItemsAsync((page - 1) * itemsPerPage - 1 - (hasFooterPage? 1 : 0));
		}
	}

	/**
	 * Jumps to the first message of the final page; does nothing when already there.
	 */
	public final void lastPage()
	{
		int page = currentPageNumber();
		int pageCount = pageCount();
		if (page < pageCount)
		{
			loadItemsAsync((pageCount - 1) * itemsPerPage - (hasFooterPage? 1 : 0));
		}
	}

	public final void firstPage()
	{
		int page = currentPageNumber();
		if (page > 1)
		{
			loadItemsAsync(0);
		}
	}

	public final void reloadItems()
	{
		// Synchronous fetch that rebuilds the cell text but does not request a repaint.
		items = fetchItems(selectedIndex);
		updateRows();
	}

	public final void loadItemsAsync(int selectedIndex)
	{
		// Keys stay ignored until clearLoadPending runs.
		loadPending = true;
		RunnableQueue.post(new EmailFetchTask2(this, selectedIndex));
	}

	public final void reloadSelected()
	{
		loadItemsAsync(selectedIndex);
	}

	private void loadItems(int selectedIndex)
	{
		refreshItems(fetchItems(selectedIndex));
	}

	public final void selectAll()
	{
		// Marks only the messages of the current page; keys make re-marking harmless.
		for (byte i = 0, count = (byte) items.size(); i < count; i++)
		{
			EmailMessage entry = (EmailMessage) items.elementAt(i);
			selection.put(entry.getKey(), entry);
		}
		notifyRepaint();
	}

	public final void deselectAll()
	{
		for (byte i = 0, count = (byte) items.size(); i < count; i++)
		{
			EmailMessage entry = (EmailMessage) items.elementAt(i);
			selection.remove(entry.getKey());
		}
		notifyRepaint();
	}

	public final void toggleSelection()
	{
		EmailMessage msg = getSelectedItem();
		if (msg != null)
		{
			if (selection.containsKey(msg.getKey()))
			{
				selection.remove(msg.getKey());
			} else
			{
				selection.put(msg.getKey(), msg);
			}
			notifyRepaint();
		}
	}

	/**
	 * Lowers the total and keeps the index on the same message. Each removed entry with a larger
	 * timestamp than the selected one moves the index back by one, never below zero, so index 4
	 * with two such removals becomes 2. The index is then clamped to the new last item, or 0 when
	 * empty. Removed keys leave the selection table; items is not refetched here.
	 */
	public final int removeItems(Vector list)
	{
		EmailMessage selItem = getSelectedItem();
		int index = selectedIndex;
		itemCount -= list.size();
		for (Enumeration e = list.elements(); e.hasMoreElements(); )
		{
			EmailMessage entry = (EmailMessage) e.nextElement();
			if (selItem != null && selItem.timestamp < entry.timestamp)
			{
				if (index > 0)
				{
					index--;
				}
			}
			selection.remove(entry.getKey());
		}
		if (index >= itemCount)
		{
			index = itemCount > 0 ? itemCount - 1 : itemCount;
		}
		selectedIndex = index;
		atLastPage = (itemCount == 0);
		return itemCount;
	}

	public final void runSelectedAction()
	{
		// Gives the delete confirmation a copy of every marked message, or just the highlighted
		// one when none are marked. parent is cast to MailScreen for ConfirmAction.
		if (selection.size() > 0)
		{
			Vector realSelection = new Vector();
			for (Enumeration e = selection.elements(); e.hasMoreElements(); )
			{
				realSelection.addElement( e.nextElement() );
			}
			confirmDelete.items = realSelection;
			confirmDelete.onConfirm = new ConfirmAction(parent, (MailScreen)parent, realSelection);
			confirmDelete.onResult(getSelectedItem());
		} else if (itemCount > 0)
		{
			EmailMessage selItem = getSelectedItem();
			if (selItem != null)
			{
				Vector selection = new Vector();
				selection.addElement(selItem);
				confirmDelete.items = selection;
				confirmDelete.onConfirm = new ConfirmAction(parent, (MailScreen)parent, selection);
				confirmDelete.onResult(selItem);
			}
		}
	}

	private int currentPageNumber()
	{
		// 1-based page of the selection, with the ad counted as taking the first slot; 0 for an
		// empty list. Example: 6 rows with an ad and selectedIndex 4 give (4+1)/6+1 = 1.
		if (itemCount == 0)
		{
			return 0;
		}
		return ((selectedIndex + (hasFooterPage? 1 : 0)) / itemsPerPage + 1);
	}

	private int pageCount()
	{
		// Ceiling of (itemCount plus the ad slot) over itemsPerPage: 11 messages with an ad and 6
		// rows give 12/6 = 2 pages, and without the ad 11/6 rounds up to 2.
		return (itemCount + (hasFooterPage? 1 : 0)) / itemsPerPage + (((itemCount + (hasFooterPage? 1 : 0)) % itemsPerPage == 0) ? 0 : 1);
	}

	public static void openHelp()
	{
		// Without a current ad there is nothing to open.
		if (AdManager.getInstance().getCurrentAd() == null)
		{
			return;
		}
		Midlet.openBrowser(AdManager.getInstance().getCurrentAd().getTitle());
		AdManager.getInstance().setPaused(true);
	}

	protected final boolean isInteractive()
	{
		return true;
	}

	protected final void render(GraphicsContext graphics)
	{
		int page = currentPageNumber();

		int y = this.y;
		int textVerticalOffset = rowHeight >> 1;
		// Centres the status icon in the row, one pixel lower because the row's top pixel holds
		// the divider.
		int iconVerticalOffset = ((rowHeight - IconCache.getInstance().statusIcons[0].getHeight2()) >> 1) + 1;
		Screen.fillBackground(graphics, startY, this.y, height);

		// present first row divider
		graphics.setColor(13727521);
		graphics.drawLine(x, y, width, y);

		AdManager.getInstance().setPaused(false);
		// The ad's presence is checked on each paint; when an ad newly appears, the page is
		// refetched, since the ad slot shifts every page's range.
		boolean hadAd = hasFooterPage;
		hasFooterPage = (AdManager.getInstance().getCurrentAd() != null);
		if (!hadAd && hasFooterPage)
		{
			reloadSelected();
		}
		// Same mapping as getSelectedItem; index becomes -1 below when the ad row is the
		// selection.
		int selectedOffset = selectedIndex + (page > 1 && hasFooterPage ? 1 : 0);
		int index = selectedOffset % itemsPerPage;
		// Any exception while drawing the ad clears hasFooterPage, so paging runs as if there were
		// no ad until a later paint finds the ad again and reloads.
		try
		{
			// The ad row sits on page one or on an empty list (page 0) and pushes the message rows
			// down by one rowHeight.
			if ((page == 0 || page == 1) && hasFooterPage)
			{
				ImageResource res = AdManager.getInstance().getCurrentAd();
				if (res != null)
				{
					if (atLastPage || page == 0)
					{
						// mark ad row as selected
						graphics.setColor(14657328);
						graphics.fillRect(0, y + 1, width, rowHeight - 1);
						index = -1;
					}
					if (res.getImage() != null)
					{
						res.getImage().draw(graphics, width / 2 - res.getImage().getWidth() / 2, y + 1);
					} else
					{
						graphics.setColor(6717593);
						TextFont font = Fonts.boldSmall();
						short baseline = (short) font.getBaseline();
						short baseY = (short) (y + textVerticalOffset - baseline);
						font.drawString(graphics, "ad.", columnPositions[0], baseY + baseline, Graphics.BOTTOM | Graphics.LEFT);

						int w;
						graphics.setColor(0x000000);
						font = Fonts.boldSmall();
						baseline = (short)font.getBaseline();
						int x = columnPositions[0] + 25;
						// Centres the description when it is narrower than width minus 50;
						// otherwise the label is limited to that width.
						if ((w = font.stringWidth(res.getDescription())) < width - 50)
						{
							x += (width - 50 - w) / 2;
						}

						TextLabel label = new TextLabel((short) x, baseY, res.getDescription(), (short)Math.min(width-50, w), font);
						label.altFont = true;
						label.reversed = true;
						label.render(graphics);
					}
				}
				y += rowHeight;

				// present second row divider
				graphics.setColor(13727521);
				graphics.drawLine(x, y, width, y);
			}
		} catch (Exception e)
		{
			// some error in rendering the ad
			hasFooterPage = false;
		}
		// An empty page shows the localized empty-list text instead of rows.
		if (items.size() == 0)
		{
			graphics.setColor(0x000000);
			TextFont font = Fonts.getDefaultBoldFont();
			short baseline = (short) font.getBaseline();
			short baseY = (short) (y + textVerticalOffset + textVerticalOffset / 2 - baseline);
			font.drawString(graphics, Localizer.findKey("EMPTY_LIST"), columnPositions[0], baseY, Graphics.TOP | Graphics.LEFT);
		} else
		{
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				// errors while painting a single row are ignored
				try
				{
				EmailMessage entry = (EmailMessage) items.elementAt(i);
				// Background priority: highlighted row, then marked rows, then rows at or after
				// cutoffTime.
				if (i == index)
				{
					graphics.setColor(14657328);
					graphics.fillRect(0, y + 1, width, rowHeight - 1);
				} else if (selection.containsKey(entry.getKey()))
				{
					graphics.setColor(15913094);
					graphics.fillRect(0, y + 1, width, rowHeight - 1);
				} else if (entry.timestamp >= cutoffTime)
				{
					graphics.setColor(16776893);
					graphics.fillRect(0, y + 1, width, rowHeight - 1);
				}
				graphics.setColor(0x000000);
				TextFont font;
				short baseline;
				// Rows for which isValidType holds are bold, the same font updateRows used to
				// truncate their text.
				if (entry.isValidType())
				{
					font = Fonts.getDefaultBoldFont();
					baseline = (short) font.getBaseline();
				} else
				{
					font = this.font;
					baseline = (short) font.getBaseline();
				}
				// pick the status icon from the entry's flags and state
				IconCache icons = IconCache.getInstance();
				Sprite icon;
				// Seen messages use icons 4 to 6 and unseen ones 0 to 3; for unseen messages,
				// isValidType wins over flags.
				if (entry.seen)
				{
					if (entry.flags == 8 || entry.flags == 5)
					{
						icon = icons.statusIcons[6];
					} else if (entry.flags == 7 || entry.flags == 4 || entry.flags == 9)
					{
						icon = icons.statusIcons[5];
					} else
					{
						icon = icons.statusIcons[4];
					}
				} else if (entry.isValidType())
				{
					icon = icons.statusIcons[0];
				} else if (entry.flags == 8 || entry.flags == 5)
				{
					icon = icons.statusIcons[3];
				} else if (entry.flags == 7 || entry.flags == 4 || entry.flags == 9)
				{
					icon = icons.statusIcons[2];
				} else
				{
					icon = icons.statusIcons[1];
				}
				icon.draw(graphics, columnPositions[0], y + iconVerticalOffset);
				if (entry.attachmentCount > 0 && entry.attachmentCount != 1)
				{
					// draw two attachments icon
					IconCache.getInstance().titleIcon.draw(graphics, columnPositions[0] + 5, y + iconVerticalOffset);
				}
				short baseY = (short) (y + textVerticalOffset - baseline);

				// If this row's cells are missing or incomplete, the exception is swallowed and
				// the row keeps only its background and icon.
				String[] cellText = (String[]) cellTexts[i];
				font.drawString(graphics, cellText[0], columnPositions[1], baseY, Graphics.TOP | Graphics.LEFT);
				font.drawString(graphics, cellText[1], columnPositions[2], baseY, Graphics.TOP | Graphics.LEFT);
					
				// The second text line sits half a row lower, with subject and size under sender
				// and time.
				baseY = (short) (baseY + textVerticalOffset);
				font.drawString(graphics, cellText[2], columnPositions[1], baseY, Graphics.TOP | Graphics.LEFT);
				font.drawString(graphics, cellText[3], columnPositions[2], baseY, Graphics.TOP | Graphics.LEFT);
				} catch (Throwable e){}

				// Rows advance even when painting failed, so later rows keep their positions.
				y += rowHeight;

				// present row divider
				graphics.setColor(13727521);
				graphics.drawLine(x, y, width, y);
			}
		}
		if (pageLabel != null)
		{
			FolderIcon label = pageLabel;
			String newText = "" + (itemCount != 0 ? currentPageNumber() : 0) + "/" + pageCount();
			// The label is only touched when its text, such as "2/3", changes, avoiding needless
			// repaints.
			if (!newText.equals(label.label))
			{
				label.label = newText;
				label.notifyRepaint();
			}
		}
	}

	protected final boolean handleKeyPressed(int keyCode, int gameAction)
	{
		// Every press except left and right is reported as handled.
		if (keyCode == ScreenManager.keyLeft ||
			keyCode == ScreenManager.keyRight)
		{
			return false;
		}
		return true;
	}

	protected final boolean handleKeyRepeated(int keyCode, int gameAction)
	{
		// Repeats act like releases, so holding a key keeps scrolling or paging.
		return handleKeyReleased(keyCode, gameAction);
	}

	protected final boolean handleKeyReleased(int keyCode, int gameAction)
	{
		// While a fetch is pending, every key is consumed and ignored, so the selection cannot
		// change under it.
		if (loadPending)
		{
			return true;
		}
		
		boolean result = false;
		if (FormItem.isAltKey1(keyCode))
		{
			result = true;
			nextPage();
		} else if (FormItem.isAltKey3(keyCode))
		{
			result = true;
			previousPage();
		} else if (FormItem.isAltKey4(keyCode))
		{
			result = true;
			selectAll();
		} else if (FormItem.isAltKey5(keyCode))
		{
			result = true;
			toggleSelection();
		} else if (FormItem.isAltKey6(keyCode))
		{
			result = true;
			deselectAll();
		} else if (FormItem.isAltKey8(keyCode))
		{
			result = true;
			runSelectedAction();
		} else if (FormItem.isAltKey9(keyCode))
		{
			result = true;
			Midlet.getInstance().minimize();
		} else if (gameAction == 1)
		{
			result = true;
			int page = currentPageNumber();
			if (selectedIndex > 0)
			{
				if (selectedIndex + (hasFooterPage?1:0) - 1 < (page - 1) * itemsPerPage)
				{
					loadItemsAsync(selectedIndex - 1);
				} else
				{
					selectedIndex--;
					notifyRepaint();
				}
			} else
			{
				if (hasFooterPage)
				{
					atLastPage = true;
					notifyRepaint();
				}
			}
		} else if (gameAction == 6)
		{
			result = true;
			int page = currentPageNumber();
			if (hasFooterPage && atLastPage)
			{
				atLastPage = false;
				notifyRepaint();
			} else if (selectedIndex < itemCount - 1)
			{
				if (selectedIndex + (hasFooterPage ? 1:0) + 1 >= page * itemsPerPage)
				{
					loadItemsAsync(selectedIndex + 1);
				} else
				{
					selectedIndex++;
					notifyRepaint();
				}
			}
		} else if (gameAction == 5)
		{
			// Right and left pass a snapshot of selection and paging to the parent screen; result
			// stays false.
			if (parent instanceof MailScreen)
			{
				((MailScreen) parent).onSelect(saveState());
			}
		} else if (gameAction == 2)
		{
			if (parent instanceof MailScreen)
			{
				((MailScreen) parent).returnTo(saveState());
			}
		} else if (((keyCode == ScreenManager.keyDelete) || (keyCode == -ScreenManager.keyDelete)) && confirmDelete != null && itemCount > 0)
		{
			result = true;
			runSelectedAction();
		} else if (gameAction == 8 && atLastPage && AdManager.getInstance().getCurrentAd() != null)
		{
			Midlet.openBrowser(AdManager.getInstance().getCurrentAd().getTitle());
			AdManager.getInstance().setPaused(true);
		} else if (gameAction == 8 && actionListener != null && itemCount > 0)
		{
			result = true;
			EmailMessage selItem = getSelectedItem();
			if (selItem != null)
			{
				// Delivery to the listener is posted to RunnableQueue, not called on the key
				// event.
				RunnableQueue.post(new MessageDeliveryTask(actionListener, selItem));
			}
		}
		return result;
	}

	protected final void setSize(short width, short height)
	{
		// A null columnPositions makes updateRows recompute the columns for the new width;
		// needsLayout makes the next setHeight reload even if the height has not changed.
		columnPositions = null;
		this.setWidth(width);
		needsLayout = true;
	}

	/**
	 * Turns an absolute index into its page's range, fetches it from holder, and stores the index
	 * as the selection. Page one holds one fewer message with an ad, and later pages start one
	 * earlier. Example: 6 rows, an ad and index 7 give page 2, start 6-1 = 5 and end 5+6-1 = 10,
	 * clamped to itemCount-1. With no messages, an empty Vector is returned.
	 */
	private Vector fetchItems(int selectedIndex)
	{
		Vector result = null;
		int page = 0;
		if (itemCount != 0)
		{
			page = (selectedIndex + (hasFooterPage?1:0)) / itemsPerPage + 1;
		}
		if (page > 0)
		{
			int start = (page - 1) * itemsPerPage - (hasFooterPage?1:0);
			if (start < 0)
			{
				start = 0;
			}
			int end = start + itemsPerPage - 1 - (hasFooterPage && page == 1?1:0);
			if (end >= itemCount)
			{
				end = itemCount - 1;
			}
			result = holder.fetchRange(start, end);
		} else
		{
			result = new Vector();
		}
		this.selectedIndex = selectedIndex;
		return result;
	}

	private void updateRows()
	{
		// Columns are laid out once per width: the icon, a right column wide enough for the bold
		// "Apr 88", and the text column taking what remains after the gaps.
		if (columnPositions == null)
		{
			columnPositions = new short[3];
			columnWidth = new short[columnPositions.length];
			columnWidth[0] = (short) IconCache.getInstance().statusIcons[0].getWidth();
			columnWidth[2] = (short) (Fonts.getDefaultBoldFont().stringWidth("Apr 88") + 1);
			columnWidth[1] = (short) (width - columnWidth[0] - columnWidth[2] - 12);

			columnPositions[0] = 1;
			columnPositions[1] = (short) (columnPositions[0] + columnWidth[0] + 3);
			columnPositions[2] = (short) (columnPositions[1] + columnWidth[1] + 6);
		}
		cellTexts = new String[items.size()][4];

		for (byte i = 0, count = (byte) items.size(); i < count; i++)
		{
			// Errors in one row are swallowed so the other rows still get their text.
			try
			{
			EmailMessage row = (EmailMessage) items.elementAt(i);
			TextFont font = row.isValidType() ? Fonts.getDefaultBoldFont() : this.font;
			cellTexts[i] = new String[4];
			cellTexts[i][0] = font.truncate(showRecipients ? row.getTo() : row.from, columnWidth[1]);
			// messages of the current day show the time, older ones the date
			long now = System.currentTimeMillis() + TimeFormat.getOffsetUnits();
			long rowTime = row.date + TimeFormat.getOffsetUnits();
			// The same TimeFormat offset is added to both times before integer division by a day's
			// milliseconds, so "today" is judged by offset day.
			if (now / 3600L / 24L / 1000L == rowTime / 3600L / 24L / 1000L)
			{
				cellTexts[i][1] = TimeFormat.formatTimeOfDay(row.date);
			} else
			{
				cellTexts[i][1] = TimeFormat.formatLocalDate(row.date);
			}
			cellTexts[i][2] = font.truncate(row.subject, columnWidth[1]);
			cellTexts[i][3] = TimeFormat.formatSize(row.size);
			} catch (Throwable e) {}
		}
	}

	private ViewState saveState()
	{
		// Packs the same four values the constructor reads back from a ViewState.
		ViewState state = new ViewState(selectedIndex, selection, itemCount, cutoffTime);
		return state;
	}

	public final boolean isAtLastPage()
	{
		return atLastPage;
	}

	// used by the background fetch task
	static Vector fetchPage(MailListScreen screen, int selectedIndex)
	{
		return screen.fetchItems(selectedIndex);
	}

	static boolean clearLoadPending(MailListScreen screen)
	{
		// Lets the background fetch end the pending state and re-enable keys; always returns
		// false.
		screen.loadPending = false;
		return false;
	}
}
