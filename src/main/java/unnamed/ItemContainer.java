/*
 * Holds one row of up to seven FormItems for a screen. Items enter through add, which parents each
 * one and wraps a TextEditor that is not an EditField in a Slider. layout places the items side by
 * side from a start x chosen by mode and renders each one. Other methods find enabled items
 * forwards or backwards, report the tallest height capped at the screen, resize the items, and
 * collect the interactive ones for the caller.
 */
package unnamed;

import java.util.Vector;

final class ItemContainer {

    /**
     * Fixed capacity of seven. The array never grows, so at most seven items may be added.
     */
    FormItem[] items;
    /**
     * The number of filled slots at the front of items.
     */
    byte count;
    /**
     * Read by layout: 2 centres the row, 0 starts it at the left, and any other value starts it at
     * width.
     */
    private byte mode;
    private ScreenManager parent;

    public ItemContainer(ScreenManager parent, byte mode) {
        this(parent, mode, new Vector());
    }

    public ItemContainer(ScreenManager parent, byte mode, Vector items) {
        this.parent = parent;
        this.mode = mode;
        count = 0;
        this.items = new FormItem[7];
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // Each initial item goes through add, so it is wrapped and parented the same way as
            // later additions.
            add((FormItem) items.elementAt(i));
        }
    }

    public final FormItem add(FormItem item) {
        // The stored item is the Slider wrapper. It is returned so that callers use the same
        // object the row holds.
        if (item instanceof TextEditor && !(item instanceof EditField)) {
            item = new Slider((TextEditor) item);
        }
        items[count++] = item;
        item.setParent(parent);
        return item;
    }

    /**
     * Returns the tallest item's height, capped at Screen.height, or 0 when the row is empty.
     */
    public final short getHeight() {
        short maxHeight = 0;

        for (byte i = 0; i < count; i++) {
            short h = items[i].getHeight();
            if (h > maxHeight) {
                maxHeight = h;
            }
        }
        if (maxHeight > Screen.height) {
            return Screen.height;
        }

        return maxHeight;
    }

    public final short layout(GraphicsContext g, short y, short width) {
        short height = 0;

        // 1) Determine starting X position: mode 2 centres the row, mode 0 starts at the left edge
        short startX = 0;
        if (mode == 2) {
            short totalW = 0;
            for (byte i = 0; i < count; i++) {
                totalW += items[i].getWidth();
            }
            // For example, width 240 with items 40 and 60 gives (240 - 100) >> 1 = 70. A row wider
            // than width is pinned to 0.
            startX = (short) ((width - totalW) >> 1);
            if (startX < 0) {
                startX = 0;
            }
        } else if (mode == 0) {
            startX = 0;
        } else {
            // Any other mode begins at width, so the items are placed from the right edge onwards.
            startX = width;
        }

        // 2) Iterate items from left to right
        short currentX = startX;
        for (byte i = 0; i < count; i++) {
            FormItem item = items[i];
            item.x = currentX;
            item.setY(y);
            // The value returned is the last item's height, not the tallest. It is 0 when there
            // are no items.
            height = item.height;

            // Exceptions from render are swallowed, so a failing item does not stop the rest of
            // the row from being placed.
            try {
                item.render(g);
            } catch (Exception ignored) {
            }
            // move to next item
            currentX += item.getWidth();
        }

        return height;
    }

    /**
     * Stops at the first interactive item.
     */
    public final boolean hasInteractive() {
        boolean hasInteractive = false;
        byte i = 0;
        while (i < count && !hasInteractive) {
            hasInteractive = items[i].isInteractive();
            i++;
        }
        return hasInteractive;
    }

    /**
     * Returns the first enabled item at index or after it, or null. The index itself is included.
     */
    public final FormItem findFocusableAfter(byte index) {
        FormItem result = null;
        for (byte i = index; i < count && result == null; ++i) {
            FormItem item = items[i];
            if (item.isEnabled()) {
                result = item;
            }
        }
        return result;
    }

    public final FormItem findFocusableBefore(byte index) {
        FormItem result = null;
        // Walks down from index inclusive. index must be below count, because slots at count and
        // above hold null.
        for (int i = index; i >= 0 && result == null; --i) {
            FormItem item = items[i];
            if (item.isEnabled()) {
                result = item;
            }
        }
        return result;
    }

    public final void resize(short width, short height) {
        for (byte i = 0; i < count; i++) {
            items[i].setSize(width, height);
        }
    }

    /**
     * Interactive items are appended to container. Every other item gets setHeight(layoutWidth),
     * and a Spacer that is alone in the row is stretched to Screen.width. Returns true when
     * nothing was appended.
     */
    public final boolean collectPending(Vector container, short layoutWidth) {
        boolean isEmpty = true;
        for (byte i = 0; i < count; i++) {
            FormItem item = items[i];
            if (item.isInteractive()) {
                container.addElement(item);
                isEmpty = false;
            } else {
                item.setHeight(layoutWidth);
                if (count == 1 && item instanceof Spacer) {
                    item.setWidth(Screen.width);
                }
            }
        }
        return isEmpty;
    }

}
