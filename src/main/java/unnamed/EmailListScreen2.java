/*
 * Shows one page of a folder's emails at a time and moves a cursor over the whole folder. Each
 * page is fetched by index range from the ItemSource, either at once through fetchPage or in the
 * background through a MailFetchTask. Cell text is precomputed in recomputeLayout and drawn in
 * paint. The cursor, the map of marked emails, the email count and the "new" cutoff are restored
 * from a CacheState and saved back into one when the user moves to another folder, so each folder
 * keeps its position.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class EmailListScreen2 extends Widget {
	/**
	 * Holds only the emails on the current page. emailCount is the total for the whole folder.
	 */
	public Vector emails;
	/**
	 * Absolute index into the whole folder, not into the current page.
	 */
	public int cursor;
	public int emailCount;
	
	public FolderIcon statusLabel;

	private ItemSource source;
	private Callback listener;
	private DeleteConfirm deleteConfirm;
	
	public byte itemsPerPage;
	private int bgColor = 0x3412;
	private short[] columnX;
	private short[] columnWidths;

	private byte rowHeight;
	
	private String[][] cellText = null;
	private boolean showTo;
	/**
	 * Keyed by remote id. Entries are not cleared when the page changes, so marks can cover emails
	 * on more than one page.
	 */
	private Hashtable marked;
	
	/**
	 * Rows whose receivedTime is at or after this value get the "new" background. With the default
	 * Long.MAX_VALUE, no row gets it.
	 */
	private long cutoff = Long.MAX_VALUE;

	public EmailListScreen2(ItemSource source, Callback listener,
			DeleteConfirm deleteConfirm, boolean showTo, int bgColor, CacheState state) {
		// The height leaves room for the 19- and 30-pixel bars above and below the list.
		super(ScreenUtil.screenWidth, (short) (ScreenUtil.screenHeight - 19 - 30), true);
		setFont(FontRegistry.getRegularSmallFont());
		cursor = state.cursor;
		marked = state.marked;
		cutoff = state.cutoff;
		emailCount = state.version;
		this.listener = listener;
		this.deleteConfirm = deleteConfirm;
		emails = new Vector();
		this.source = source;
		this.showTo = showTo;
		this.bgColor = bgColor;
	}

	private boolean needsRelayout = false;

	/**
	 * Each row is two lines of text. Spare pixels either fit one more row or are shared among the
	 * rows. Example: font height 11 gives rowHeight 24. A height of 100 gives 4 rows with 4 spare
	 * pixels, so each row grows to 25. A height of 90 gives 3 rows with 18 spare pixels, and 18
	 * reaches rowHeight - 6, so a fourth row is added.
	 */
	public final void setHeight(short height) {
		if (height != this.height) {
			super.height = height;
			rowHeight = (byte) (2 * (font.getHeight() + 1));
			byte perPage = (byte) (height / rowHeight);
			if (perPage != itemsPerPage) {
				needsRelayout = true;
			}
			itemsPerPage = perPage;

			int uni = height % rowHeight;
			if (uni >= rowHeight - 6) {
				itemsPerPage++;
			} else if (uni >= itemsPerPage) {
				rowHeight += uni / itemsPerPage;
			}
			recomputeLayout();
		}
		// The page is reloaded whenever the row count changed or setSize asked for a relayout,
		// even if the height did not change this time.
		if (needsRelayout) {
			selectPageAt(cursor);
			needsRelayout = false;
		}
	}

	/**
	 * The cursor is clamped to the new total. For example, cursor 12 with 10 emails gives position
	 * 9. onlyNode loads that page in the background; otherwise the page is loaded at once. The
	 * chosen position is returned.
	 */
	public final int addEmails(int count, long cutoff, boolean onlyNode) {
		emailCount += count;
		this.cutoff = cutoff;
		int pos = this.cursor < emailCount ? this.cursor : emailCount - 1;
		if (onlyNode) {
			scheduleLoad(pos);
		} else {
			selectPageAt(pos);
		}
		return pos;
	}

	public final void setItems(Vector items) {
		emails = items;
		recomputeLayout();
		requestRepaint();
	}

	/**
	 * Finds the cursor's row within the loaded page. For example, cursor 9 with 4 rows per page is
	 * row 1. Before returning the email, it sets the email's mailbox from the previous row's
	 * threadKey if that row passes isValidStatus, and otherwise from the next row's threadKey.
	 */
	public final EmailMessage getCurrentEmail() {
		EmailMessage email = null;
		int cur = cursor % itemsPerPage;
		if (emails != null && cur < emails.size() && cur >= 0) {
			email = (EmailMessage) emails.elementAt(cur);
			email.mailbox = null;
			if (cur - 1 >= 0) {
				EmailMessage previous = (EmailMessage) emails.elementAt(cur - 1);
				if (previous.isValidStatus()) {
					email.mailbox = previous.threadKey;
				}
			}
			if (email.mailbox == null && cur + 1 < emails.size()) {
				EmailMessage next = (EmailMessage) emails.elementAt(cur + 1);
				if (next.isValidStatus()) {
					email.mailbox = next.threadKey;
				}
			}
		}
		return email;
	}

	/**
	 * Loads the first index of the following page. For example, from page 2 with 4 per page it
	 * loads index 8.
	 */
	public final void goToNextPage() {
		int page = getCurrentPage();
		if (page < getPageCount()) {
			scheduleLoad(page * itemsPerPage);
		}
	}

	/**
	 * Loads the last index of the preceding page. For example, from page 3 with 4 per page it
	 * loads index 7, so the cursor lands on the bottom row.
	 */
	public final void goToPreviousPage() {
		int page = getCurrentPage();
		if (page > 1) {
			scheduleLoad((page - 1) * itemsPerPage - 1);
		}
	}

	/**
	 * Set when a background load is queued. While it is set, processKey takes every key without
	 * acting on it.
	 */
	boolean loading = false;

	public final void scheduleLoad(int pos) {
		loading = true;
		SerialRunner.submit(new MailFetchTask(this, pos));
	}

	private void selectPageAt(int pos) {
		setItems(fetchPage(pos));
	}

	/**
	 * Adds only the emails on the current page. Marks on other pages are kept.
	 */
	public final void markAll() {
		byte size = (byte) emails.size();
		for (byte i = 0; i < size; i++) {
			EmailMessage email = (EmailMessage) emails.elementAt(i);
			marked.put(email.getRemoteId(), email);
		}
		requestRepaint();
	}

	public final void unmarkAll() {
		byte size = (byte) emails.size();
		for (byte i = 0; i < size; i++) {
			EmailMessage email = (EmailMessage) emails.elementAt(i);
			marked.remove(email.getRemoteId());
		}
		requestRepaint();
	}

	public final void toggleMark() {
		EmailMessage email = getCurrentEmail();
		if (email == null) {
			return;
		}
		if (marked.containsKey(email.getRemoteId())) {
			marked.remove(email.getRemoteId());
		} else {
			marked.put(email.getRemoteId(), email);
		}
		requestRepaint();
	}

	/**
	 * The screen must be a MailFolderScreen, because of the cast. The one-element vector becomes
	 * the list the forward action works on.
	 */
	public final void forwardCurrent() {
		EmailMessage email = getCurrentEmail();
		Vector v = new Vector();
		v.addElement(email);
		deleteConfirm.items = v;
		deleteConfirm.forwarder = new WrappedTextItem(screen,
				((MailFolderScreen) screen), deleteConfirm.items);
		deleteConfirm.forward(getCurrentEmail());
	}

	/**
	 * Moves the cursor back by one for each removed email whose receivedTime is at least the
	 * current email's, stopping at zero, and clears each removed email's mark. The cursor is then
	 * clamped to the new count. For example, 5 emails and cursor 6 give cursor 4. The method
	 * returns the new total.
	 */
	public final int removeEmails(Vector v) {
		EmailMessage current = getCurrentEmail();
		int cursor = this.cursor;
		emailCount -= v.size();
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			EmailMessage removed = (EmailMessage) e.nextElement();
			if (current.receivedTime <= removed.receivedTime && cursor > 0) {
				cursor--;
			}
			marked.remove(removed.getRemoteId());
		}
		if (cursor >= emailCount) {
			cursor = emailCount > 0 ? emailCount - 1 : emailCount;
		}
		this.cursor = cursor;
		return emailCount;
	}

	/**
	 * Forwards every marked email, which may include emails from other pages. If nothing is
	 * marked, a message is shown instead.
	 */
	public final void forwardMarked() {
		if (marked.size() > 0) {
			Enumeration enumeration = marked.elements();
			Vector v = new Vector();
			while (enumeration.hasMoreElements()) {
				v.addElement(enumeration.nextElement());
			}
			deleteConfirm.items = v;
			deleteConfirm.forwarder = new WrappedTextItem(screen,
					(MailFolderScreen) screen, deleteConfirm.items);
			deleteConfirm.forward(getCurrentEmail());
		} else {
			screen.showMessage(Localizer.getKey("NO_EMAILS_MARKED"));
		}
	}

	/**
	 * Pages are numbered from 1, and page 0 means the folder is empty. For example, cursor 9 with
	 * 4 per page is page 3.
	 */
	public final int getCurrentPage() {
		return emailCount != 0 ? cursor / itemsPerPage + 1 : 0;
	}

	/**
	 * Rounds up, so 10 emails at 4 per page make 3 pages.
	 */
	public final int getPageCount() {
		return emailCount / itemsPerPage
				+ (emailCount % itemsPerPage == 0 ? 0 : 1);
	}

	protected final boolean isSelectable() {
		return true;
	}

	protected final void paint(OffsetGraphics g) {
		int beg = getCurrentPage();
		if (beg > 1) {
			beg--;
		}
		int y = super.y;

		// ph is half a row. The first text line ends at the row's midpoint and the second a
		// half-row below it.
		final int ph = rowHeight >> 1;
		int framOffsetY_px = (rowHeight - ThemeImages.get().rowIcons[0]
				.getHeight()) >> 1;
		framOffsetY_px += 1;

		ScreenUtil.drawBackground(g, bgColor, super.y, height);
		g.setColor(0xd17721);
		g.drawLine(super.x, y, width, y);

		if (emails.size() == 0) {
			g.setColor(0x000000);
			TextRenderer renderer = FontRegistry.getBoldSmallFont();
			short ty = (short) (y + ph + ph / 2 - (short) renderer.getHeight());
			renderer.drawString(g, Localizer.getKey("EMPTY_LIST"), columnX[0], ty);
		} else {
			// the modulus maps the cursor to its row on the current page
			int cur = cursor % (itemsPerPage * beg);
			int size = emails.size();
			for (int j = 0; j < size; j++) {
				try {
					EmailMessage email = (EmailMessage) emails.elementAt(j);
					// Background priority: the cursor row, then marked rows, then rows newer than
					// the cutoff.
					if (j == cur) {
						g.setColor(0xdfa730);
						g.fillRect(0, y + 1, width, rowHeight - 1);
					} else if (marked.containsKey(email.getRemoteId())) {
						g.setColor(0xf2d086);
						g.fillRect(0, y + 1, width, rowHeight - 1);
					} else if (email.receivedTime >= cutoff) {
						g.setColor(0xfffebd);
						g.fillRect(0, y + 1, width, rowHeight - 1);
					}
					g.setColor(0x000000);

					TextRenderer renderer;
					short ty;
					if (email.isValidStatus()) {
						renderer = FontRegistry.getBoldSmallFont();
						ty = (short) renderer.getHeight();
					} else {
						renderer = this.font;
						ty = (short) this.font.getHeight();
					}

					Drawable icon;
                    EmailMessage current = email;
                    // The icon comes from isValidStatus first and then from statusCode: codes 8
                    // and 5 get icon 3, codes 7, 4 and 9 get icon 2, and any other code gets icon
                    // 1.
                    if (email.isValidStatus()) {
						icon = ThemeImages.get().rowIcons[0];
					} else {
						if (current.statusCode == 8 || current.statusCode == 5) {
							icon = ThemeImages.get().rowIcons[3];
						} else if (current.statusCode == 7
								|| current.statusCode == 4
								|| current.statusCode == 9) {
							icon = ThemeImages.get().rowIcons[2];
						} else {
							icon = ThemeImages.get().rowIcons[1];
						}
					}

					icon.draw(g, columnX[0], y + (framOffsetY_px));
					if (email.hasAttachment) {
						ThemeImages.get().smallIcon.draw(g, columnX[0] + 5,
								y + (framOffsetY_px));
					}
					int ic = 0;

					ty = (short) (y + ph - ty);
					String[] row = cellText[j];

					renderer.drawString(g, row[0], ic + columnX[1], ty);
					renderer.drawString(g, row[1], columnX[2], ty);
					renderer.drawString(g, row[2], ic + columnX[1], ty + ph);

				} catch (Throwable t) {
				}
				y += rowHeight;

				g.setColor(0xd17721);
				g.drawLine(super.x, y, width, y);
			}
		}

		// Shows the page counter as "current/total", for example "3/3".
		if (statusLabel != null) {
			statusLabel
					.setText((emailCount != 0 ? getCurrentPage() : 0)
							+ "/" + getPageCount());
		}
	}

	/**
	 * Left and right are not treated as plain keys, so they can be used to switch folders.
	 */
	protected final boolean isPlainKey(int key, int gameAction) {
		return key != ScreenManager2.keyLeft
				&& key != ScreenManager2.keyRight;
	}

	protected final boolean handleKey(int key, int gameAction) {
		return processKey(key, gameAction);
	}

	protected final boolean processKey(int key, int gameAction) {
		// Number keys 1 and 3 page forward and back, keys 4, 5 and 6 handle marking, key 8
		// forwards the marked emails, and key 9 minimizes the application.
		if (!loading) {
			boolean keyHandled = false;
			if (isKey1(key)) {
				keyHandled = true;
				goToNextPage();
			} else if (isKey3(key)) {
				keyHandled = true;
				goToPreviousPage();
			} else if (isKey4(key)) {
				keyHandled = true;
				markAll();
			} else if (isKey5(key)) {
				keyHandled = true;
				toggleMark();
			} else if (isKey6(key)) {
				keyHandled = true;
				unmarkAll();
			} else if (isKey8(key)) {
				keyHandled = true;
				forwardMarked();
			} else if (isKey9(key)) {
				keyHandled = true;
				Midlet.getInstance().minimize();
			} else if (gameAction == Canvas.UP) {
				keyHandled = true;
				int page = getCurrentPage();
				if (cursor > 0) {
					if (cursor - 1 < (page - 1) * itemsPerPage) {
						scheduleLoad(cursor - 1);
					} else {
						cursor--;
						requestRepaint();
					}
				}
			} else if (gameAction == Canvas.DOWN) {
				keyHandled = true;
				int page = getCurrentPage();
				if (cursor < emailCount - 1) {
					if (cursor + 1 >= page * itemsPerPage) {
						scheduleLoad(cursor + 1);
					} else {
						cursor++;
						requestRepaint();
					}
				}
			} else if (gameAction == Canvas.RIGHT) {
				if (screen instanceof MailFolderScreen) {
					((MailFolderScreen) screen).handleCommand(saveState());
				}
			} else if (gameAction == Canvas.LEFT) {
				if (screen instanceof MailFolderScreen) {
					((MailFolderScreen) screen).navigate(saveState());
				}
			} else if ((key == ScreenManager2.keyDelete || 
						key == -ScreenManager2.keyDelete)
					&& deleteConfirm != null && emailCount > 0) {
				keyHandled = true;
				forwardCurrent();
			} else if (gameAction == 8 && listener != null && emailCount > 0) {
				keyHandled = true;
				EmailMessage email = getCurrentEmail();
				SerialRunner.submit(new CallbackTask(listener, email));
			}
			return keyHandled;
		} else {
			return true;
		}
	}

	/**
	 * Clearing columnX makes recomputeLayout measure the columns again, and needsRelayout makes
	 * the next setHeight reload the page.
	 */
	protected final void setSize(short w, short h) {
		columnX = null;
		setWidth(w);
		needsRelayout = true;
	}

	/**
	 * Sets the cursor to pos and returns that page's slice, clamped to the last email. For
	 * example, pos 9 with 4 per page and 10 emails asks the source for indexes 8 to 9. An empty
	 * folder gives an empty vector.
	 */
	public final Vector fetchPage(int pos) {
		int page = emailCount != 0 ? pos / itemsPerPage + 1 : 0;
		Vector v;
		if (page > 0) {
			int from = (page - 1) * itemsPerPage;
			int to = from + itemsPerPage - 1;
			if (to >= emailCount) {
				to = emailCount - 1;
			}
			v = source.range(from, to);
		} else {
			v = new Vector();
		}
		cursor = pos;
		return v;
	}

	/**
	 * Column widths are measured only once, until setSize clears them. Column 0 is the icon and
	 * column 2 fits a short date in bold. Column 1 gets the remaining width less 12 pixels of
	 * gaps.
	 */
	public final void recomputeLayout() {
		if (columnX == null) {
			columnX = new short[3];
			columnWidths = new short[columnX.length];
			columnWidths[0] = (short) ThemeImages.get().rowIcons[0].getWidth();
			columnWidths[2] = (short) (FontRegistry.getBoldSmallFont()
					.stringWidth("Apr 88") + 1);		
            columnWidths[1] = (short) (width - columnWidths[0] - columnWidths[2] - 12);
            columnX[0] = 1;
			columnX[1] = (short) (columnWidths[0] + columnX[0] + 3);
			columnX[2] = (short) (columnWidths[1] + columnX[1] + 6);
		}
		// The subject line starts at column 1 and runs under the date column, so it may be wider
		// than the sender cell.
		int ww = width - columnX[1] - 3;
		cellText = new String[emails.size()][columnWidths.length];
		byte size = (byte) emails.size();
		for (byte i = 0; i < size; i++) {
			try {
				EmailMessage email = (EmailMessage) emails.elementAt(i);
				TextRenderer renderer = email.isValidStatus() ? FontRegistry
						.getBoldSmallFont() : font;
				cellText[i] = new String[3];
				cellText[i][0] = renderer.truncate(showTo ? email.getTo()
						: email.from, columnWidths[1]);
				String[] row = cellText[i];
				String dateText;

				EmailMessage sentEmail = email;
				// Both times are shifted by the local offset and then divided down to whole days,
				// so equal values mean the same local calendar day.
				long now = System.currentTimeMillis();
				now += DateUtil.getOffsetMillis();
				now /= 60 * 60 * 1000;
				now /= 24;
				
				long sentDate = sentEmail.date;
				sentDate += DateUtil.getOffsetMillis();
				sentDate /= 60 * 60 * 1000;
				sentDate /= 24;
				
				// same day shows the clock time, otherwise the date
				if (now == sentDate) {
					dateText = DateUtil.formatClockMillis(sentEmail.date);
				} else {
					dateText = DateUtil.formatDateLocal(sentEmail.date);
				}
				row[1] = dateText;
				cellText[i][2] = renderer.truncate(email.subject, ww);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Packs the cursor, marks, count and cutoff so that a list built later from this state can
	 * restore them.
	 */
	private CacheState saveState() {
		return new CacheState(cursor, marked, emailCount, cutoff);
	}
}
