/*
 * Holds one row of up to seven widgets for a screen, places them from left to right, and renders
 * them. Widgets added to the row are attached to the screen, and plain text editors are wrapped
 * first. The screen uses the row's height, selectable and focus queries to lay out and move
 * between rows.
 */
package unnamed;

import java.util.Vector;

public final class ItemLayout {
	Widget[] items;
	byte count;
	private byte layoutMode;
	private ScreenManager2 screen;
	
	public ItemLayout(ScreenManager2 screen, byte layoutMode) {
		this(screen, layoutMode, new Vector());
	}

	public ItemLayout(ScreenManager2 screen, byte layoutMode, Vector v) {
		this.screen = screen; 
		this.layoutMode = layoutMode;
		count = 0; 
		// The array has a fixed size, so adding an eighth widget throws an exception.
		items = new Widget[7];
		int size = v.size();
		for (int index = 0; index < size; index++) {
			add((Widget) v.elementAt(index));
		}
	}

	public final Widget add(Widget widget) {
		// A TextEditor is wrapped unless it is a TextEditorScreen. The wrapper is what gets
		// stored, attached and returned.
		if (widget instanceof TextEditor && !(widget instanceof TextEditorScreen)) {
			widget = new TextEditorWrapper((TextEditor)widget);
		}
		items[count++] = widget;
		widget.attachTo(this.screen);
		return widget;
	}

	/**
	 * Returns the tallest widget's height, capped at the screen height.
	 */
	public final short getMaxHeight() {
		short h;
		short mx = 0;
		
		for (byte b = 0; b < count; b++) {
			if ((h = items[b].getHeight3()) > mx) {
				mx = h;
			}
		}
		if (mx > ScreenUtil.screenHeight) {
			return ScreenUtil.screenHeight;
		} else {
			return mx;
		}
	}

	/**
	 * Returns the height of the last widget placed, not the tallest.
	 */
	public final short layout(OffsetGraphics c, short top, short totalWidth) {
		short x = 0;
		
		if (this.layoutMode == 2) {
			x = 0;
			for (byte b = 0; b < this.count; b++) {
				x += this.items[b].getLayoutWidth();
			}
			// Shift binds more loosely than subtraction, so the free width is halved. For example,
			// a width of 240 with widgets totalling 100 starts at x = 70. Overfull rows start at
			// 0.
			x = (short) (totalWidth - x >> 1);
			if (x < 0) {
				x = 0;
			}
		} else if (this.layoutMode == 0) {
			x = 0;
		} else {
			x = totalWidth;
		}

		Widget item;
		short fit_height = 0;
		for (byte b = 0; b < count; b++) {
			(item = items[b]).x = x;
			item.setTop(top);
			fit_height = item.height;
			// A widget that fails to render is skipped, and later widgets still get their
			// positions.
			try { item.render(c); } catch (Exception e) {}
			x += item.getLayoutWidth();
		}
		return fit_height;
	}

	public final boolean hasSelectable() {
		boolean selectable = false;
		for (byte b = 0; b < count && !selectable; b++) {
			selectable = items[b].isSelectable();
		}
		return selectable;
	}

	public final Widget nextFocusable(byte start) {
		Widget found = null; 
		for (; start < count && found == null; start++) {
			Widget candidate;
			if ((candidate = items[start]).isFocusable()) {
				found = candidate;
			}
		}
		return found;
	}

	/**
	 * Scans backward from start, including start itself. start must be below count.
	 */
	public final Widget previousFocusable(byte start) {
		Widget found = null; 
		for (; start >= 0 && found == null; start--) {
			Widget candidate;
			if ((candidate = items[start]).isFocusable()) {
				found = candidate;
			}
		}
		return found;
	}

	public final void setSize(short w, short h) {
		for (byte b = 0; b < count; b++) {
			items[b].setSize(w, h);
		}
	}

	/**
	 * Collects the selectable widgets. The others take the given row height, and a lone Spacer is
	 * stretched to the full screen width. Returns true when none is selectable.
	 */
	public final boolean collectSelectable(Vector v, short height) { 
		boolean noneSelectable = true;
		for (byte b = 0; b < count; b++) {
			Widget item;
			if ((item = items[b]).isSelectable()) {
				v.addElement(item);
				noneSelectable = false;
			} else {
				item.setHeight(height);
				if (count == 1 && item instanceof Spacer) {
					item.setWidth(ScreenUtil.screenWidth);
				}
			}
		}
		return noneSelectable;
	}

	public ItemLayout() {
	}
}
