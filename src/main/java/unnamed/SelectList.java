/*
 * Pops up a list of strings sized from the widest label and the font height. Keys move a wrapping
 * selection or send the chosen label to the listener. Screen placement is computed lazily on
 * paint, and resetLayout drops it so the next paint computes it again.
 */
package unnamed;

/**
 * <p>The SelectList is a helper class to show a selection list of predetermined values.
 */
public final class SelectList extends PopupBase {
    private String[] items;
    private ChoiceListener listener;
    private short[][] itemPositions;
    /**
     * Popup rectangle as x, y, width, height from ScreenUtil.computeLayout; null means the next
     * paint must recompute it.
     */
    private short[] bounds;
    private short originX;
    private short originY;
    /**
     * The index of the currently selected item.
     */
    private short selectedIndex = -1;

    public SelectList(short x, short y, ScreenManager2 parent, String[] items, ChoiceListener listener) {
        super(parent, (short) 0, (short) 0, true);
        this.autoClose = false;
        this.listener = listener;
        this.setFont(FontRegistry.getRegularFont());
        this.width = (short) 0;
        byte count = (byte) items.length;
        this.items = new String[count];
        for (byte i = 0; i < count; ++i) {
            this.items[i] = items[i];
            // Width grows to the widest label as measured by the regular font set above, so
            // setFont must come before this loop.
            this.width = (short) Math.max(this.width, this.font.measureText(this.items[i]));
        }
        this.height = (short) (count * this.getItemHeight());
        this.originX = x;
        this.originY = y;
    }

    protected final boolean isKeyAllowed(int repeatCount, int keyCode) {
        // allow everything here, i.e. do not close
        return true;
    }

    /**
     * Both press and release go through handleKey, and any key it handles also closes the popup.
     */
    protected final boolean keyPressed(int repeatCount, int keyCode) {
        boolean handled = handleKey(repeatCount, keyCode);
        if (handled) {
            this.close();
        }
        return handled;
    }

    protected final boolean keyReleased(int repeatCount, int keyCode) {
        boolean handled = handleKey(repeatCount, keyCode);
        if (handled) {
            this.close();
        }
        return handled;
    }

    private boolean handleKey(int repeatCount, int keyCode) {
        boolean handled = false;
        // Only events with a negative repeat count are acted on; all others are reported as
        // unhandled and leave the popup open.
        if (repeatCount < 0) {
            if (keyCode == 6) {
                ++this.selectedIndex;
                // Moving down from the last item wraps to the first; from the initial -1 the first
                // press selects item 0.
                if (this.selectedIndex == this.items.length) {
                    this.selectedIndex = 0;
                }
                handled = true;
            } else if (keyCode == 1) {
                --this.selectedIndex;
                // Moving up wraps to the last item, including from the initial -1, where the index
                // drops to -2.
                if (this.selectedIndex < 0) {
                    this.selectedIndex = (byte) (this.items.length - 1);
                }
                handled = true;
            } else if (keyCode == 8) {
                // trigger command
                if (this.selectedIndex != -1) {
                    // The listener is called later through SerialRunner with the selected label
                    // string, not its index; with nothing selected the key is still consumed.
                    SerialRunner.submit(new DeferredCall(this.listener, this.items[this.selectedIndex]));
                    this.resetLayout();
                }
                handled = true;
            } else {
                this.resetLayout();
                handled = true;
            }
        }
        return handled;
    }

    protected final void paint(OffsetGraphics page) {
        // compute layout if not already done
        if (this.bounds == null) {
            this.bounds = ScreenUtil.computeLayout(
                    page, this.originX, this.originY, this.width, this.height, this.parent.height, this.parent.contentWidth);
            // Item positions are built only on the first layout; later recomputes after
            // resetLayout update the bounds and x, y but reuse these positions.
            if (this.itemPositions == null) {
                this.itemPositions = new short[this.items.length][2];
                short itemHeight = this.getItemHeight();
                short itemX = (short) (this.bounds[0] + 2);
                short itemY = this.bounds[1];
                for (byte i = 0; i < this.items.length; ++i) {
                    this.itemPositions[i][0] = itemX;
                    this.itemPositions[i][1] = itemY;
                    itemY += itemHeight;
                }
            }
            this.x = this.bounds[0];
            this.y = this.bounds[1];
        }

        // paint body
        page.setColor(0xFFFFFF);
        page.fillRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        page.setColor(0);

        // paint item contents
        final byte itemCount = (byte) this.items.length;
        for (byte i = 0; i < itemCount; ++i) {
            if (this.selectedIndex == i) {
                // paint selected item
                page.setColor(0xF37612);
                // The highlight starts 2 pixels left of the text, at the popup's left edge, and
                // spans the full popup width.
                page.fillRect(this.itemPositions[i][0] - 2, this.itemPositions[i][1], this.bounds[2], this.getItemHeight());
                page.setColor(0xFFFFFF);
            }
            // paint item text
            this.font.drawString(page, this.items[i], this.itemPositions[i][0], this.itemPositions[i][1]);
            page.setColor(0);
        }
    }


    private short getItemHeight() {
        return (short) this.font.getHeight();
    }

    private void resetLayout() {
        this.invalidate();
        this.bounds = null;
    }
}
