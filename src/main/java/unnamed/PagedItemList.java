/*
 * Shows a vector of form items one page at a time under an optional title bar that also shows
 * "page / pages". The page size is how many items of the first item's height fit in the parent's
 * view below the header. pageStart is kept at the first index of the page that holds currentIndex.
 * UP and DOWN move currentIndex to the nearest enabled item, skipping disabled ones, and repaint.
 * Other keys go to the selected item. During render, only the selected item is marked visible.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A paged list of form items
 */
public class PagedItemList extends FormItem {
    public Vector items;
    private byte pageSize;
    private byte pageStart;
    public int currentIndex;
    String title = null;

    public PagedItemList(final short height) {
        super(Screen.width, height, true);

        pageStart = 0;
        // -1 marks a page size that has not been computed yet. render draws no items while the
        // page size is not positive.
        pageSize = -1;
        currentIndex = 0;
        items = new Vector(10);

        setFont(Fonts.getFontForSize());
    }

    public final void setItems(final Vector filesystemItems, final int itemToSelect) {
        items = filesystemItems;
        // The page size is computed before the index is set; clampIndex below then realigns
        // pageStart to the new index.
        recalcPageSize();

        // The byte cast wraps indexes above 127; for example, 130 becomes -126.
        currentIndex = (byte) itemToSelect;
        ((FormItem) items.firstElement()).setVisible(true);

        clampIndex();
    }

    public final void setParent(final ScreenManager parent) {
        super.setParent(parent);
        // The page size depends on the parent's view height, so it is recomputed whenever the
        // parent changes.
        recalcPageSize();
    }

    protected final void render(final GraphicsContext g) {
        if (title != null) {
            StringBuffer sb = new StringBuffer(40);
            sb.append(title);

            // Title and paging bar
            g.setColor(0x000000);

            // Example: pageSize 5 and currentIndex 7 give page 2. With 12 items, (11 / 5) + 1
            // gives 3 pages, so the bar reads "2 / 3".
            final int currentPage = pageSize > 0 ? (currentIndex / pageSize + 1) : 0;
            final int totalPages = pageSize > 0 && items.size() > 0 ? ((items.size() - 1) / pageSize + 1) : 0;
            final String pageString = currentPage + " / " + totalPages;
            final int pageStringWidth = font.stringWidth(pageString);
            // The title gets the width left after the page string and 10 pixels. It is centred in
            // the area to the left of the page string.
            final int titleWidth = width - pageStringWidth - 10;
            final String fitTitle = font.wrap(sb.toString(), titleWidth);
            final java.lang.String fittedTitle = fitTitle;
            final short x = (short) ((width - pageStringWidth - font.stringWidth(fittedTitle)) >> 1);
            font.drawString(g, fittedTitle, x, 2, 20);

            // Draw the current page / page count
            g.setColor(0xF2D086);
            g.fillRect(width - pageStringWidth - 5, 3, width - titleWidth, font.getLineHeight() + 1);
            g.setColor(0x00);
            font.drawString(g, pageString, width - pageStringWidth - 2, 2, 20);
            final short lineY = (short) (2 + font.getLineHeight() + 1);
            g.drawLine(0, lineY, width, lineY);
        }

        final byte size = (byte) items.size();
        // Items start below the header whether or not a title is drawn. The header is one line
        // plus 5 pixels.
        short y = getHeaderHeight();
        byte i = pageStart;
        byte k = 0;

        while (k < pageSize && i < size) {
            final FormItem item = (FormItem) items.elementAt(i);
            item.x = 0;
            // Each row sits at its slot on the page times the item's own height.
            item.y = (short) (y + (k * item.getHeight()));
            item.setVisible(i == currentIndex);

            item.render(g);
            i++;
            k++;
        }
    }

    protected final boolean handleKeyPressed(final int action, final int keyCode) {
        // Arrow presses are only claimed here. The selection moves on release, and repeats go
        // through the same release handling.
        if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) return true;

        return false;
    }

    protected final boolean handleKeyRepeated(final int action, final int keyCode) {
        return handleKeyReleased(action, keyCode);
    }

    protected final boolean handleKeyReleased(final int action, final int keyCode) {
        boolean consumed = false;

        if (keyCode == Canvas.UP) {
            boolean selectable = false;
            // Walks upward past disabled items. If it runs off the top, the selection stays where
            // it was. Example: from 3, with 2 and 1 disabled and 0 enabled, the selection lands on
            // 0.
            int tempIndex = currentIndex - 1;
            while (tempIndex >= 0 && tempIndex < items.size() && !selectable) {
                FormItem fi = (FormItem) items.elementAt(tempIndex);
                if (!fi.isEnabled()) {
                    tempIndex--;
                } else {
                    selectable = true;
                    break;
                }
            }
            if (tempIndex >= 0) {
                currentIndex = tempIndex;
            }

            if (currentIndex < 0) {
                currentIndex = 0;
            }

            // Snaps pageStart to a page boundary; pageSize 5 and index 7 give 5.
            if (pageSize > 0) pageStart = (byte) (currentIndex / pageSize * pageSize);

            consumed = true;

            notifyRepaint();
        } else if (keyCode == Canvas.DOWN) {
            boolean selectable = false;
            int tempIndex = currentIndex + 1;
            while (tempIndex >= 0 && tempIndex < items.size() && !selectable) {
                FormItem fi = (FormItem) items.elementAt(tempIndex);
                if (!fi.isEnabled()) {
                    tempIndex++;
                } else {
                    selectable = true;
                    break;
                }
            }

            // If every item below is disabled, the walk ends at the list size and the selection
            // does not change.
            if (tempIndex < items.size()) {
                currentIndex = tempIndex;
            }

            clampIndex();
            consumed = true;

            notifyRepaint();
        } else {
            // Other keys go to the selected item, but this method still returns false for them.
            forwardKey(action, keyCode);
        }

        return consumed;
    }

    /**
     * Passes other keys to the selected item; an empty list passes them nowhere. An error of the
     * item is reported instead of propagating.
     */
    private boolean forwardKey(final int action, final int keyCode) {
        boolean consumed = false;

        try {
            // A negative index, such as one wrapped by the byte cast in setItems, forwards
            // nothing.
            if (currentIndex >= 0 && !items.isEmpty()) {
                if (currentIndex >= items.size()) {
                    currentIndex = (byte) (items.size() - 1);
                }

                FormItem currentItem = (FormItem) items.elementAt(currentIndex);
                currentItem.setVisible(true);

                consumed = currentItem.handleKeyReleased(action, keyCode);
            }
        } catch (Exception e) {
            DataAdapter.report(e, super.parent);
        }

        return consumed;
    }

    protected final void setSize(final short w, final short h) {
        width = w;
        height = h;

        short y = getHeaderHeight();

        final int size = items.size();
        int i = 0;
        FormItem item;
        while (i < size) {
            item = (FormItem) items.elementAt(i);
            item.setSize(w, h);
            item.x = 0;
            // Lays out all items as one continuous column. render later repositions the rows of
            // the visible page.
            item.y = (short) (y + (i * item.getHeight()));

            ++i;
        }

        // A resize resets the selection to the first item before the page size is recomputed.
        currentIndex = 0;
        recalcPageSize();
    }

    private void clampIndex() {
        // Limit the item index so it does not exceed the list
        if (currentIndex >= items.size()) {
            // On an empty list this sets the index to -1.
            currentIndex = (byte) (items.size() - 1);
        }

        if (pageSize > 0) pageStart = (byte) (currentIndex / pageSize * pageSize);
    }

    private short getHeaderHeight() {
        return (short) (5 + font.getLineHeight());
    }

    /**
     * Assumes every item shares the first item's height. The result is 0 when there are no items
     * or no parent parent.
     */
    private void recalcPageSize() {
        // Example: a 200-pixel view, a 17-pixel header and 30-pixel items give 183 / 30 = 6 items
        // per page.
        pageSize = (items == null || items.size() == 0 || parent == null) ? (byte) 0 :
                (byte) ((parent.computeViewHeight() - getHeaderHeight()) / ((FormItem) items.firstElement()).getHeight());

        if (pageSize == 0) {
            pageStart = 0;
        } else {
            pageStart = (byte) (currentIndex / pageSize * pageSize);
        }
    }
}
