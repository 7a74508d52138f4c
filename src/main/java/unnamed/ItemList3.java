/*
 * Paged list of image attachments under a header showing a localized label with their total byte
 * size. itemsPerPage is fixed from the first added item's height, topIndex is the first drawn row
 * and focusIndex the selected one. Up and down move the focus, and scrollUp or scrollDown shift
 * the page by a whole page when the focus leaves it. Other keys go to the focused item.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ItemList3 extends FormItem {

    public Vector items;
    /**
     * -1 until the first item arrives; a list 200 pixels high with 28-pixel items gives 7 rows.
     */
    private byte itemsPerPage;
    private byte topIndex;
    /**
     * Indexes are bytes, so they hold positions up to 127.
     */
    public byte focusIndex;

    private ItemList3(final short height) {
        super(Screen.width, height, true);
        this.topIndex = 0;
        this.itemsPerPage = -1;
        this.focusIndex = 0;
        this.items = new Vector<ImageAttachment>(10);
        this.setFont(Fonts.regularBig());
    }

    public ItemList3(final short height, final Vector vector) {
        this(height);
        if (vector != null) {
            for (final Enumeration elements = vector.elements(); elements.hasMoreElements(); this.addItem((ImageAttachment)elements.nextElement())) {}
        }
    }

    /**
     * Each new item takes the focus, so the page moves along to show the end of the list.
     */
    public final void addItem(final ImageAttachment component) {
        if (this.itemsPerPage == -1) {
            this.itemsPerPage = (byte)(super.height / component.getHeight());
        }
        component.setVisible(true);
        this.items.addElement(component);
        this.focusIndex = (byte)(this.items.size() - 1);
        this.scrollDown();
    }

    /**
     * For each item, parses as an integer the name's tail that starts four characters after the
     * last character with code 95, and returns the largest value. An empty list gives 0, and a
     * tail that is not a number throws NumberFormatException.
     */
    public final int findMaxNumber() {
        int maxNumber = 0;
        final Enumeration elements = this.items.elements();
        while (elements.hasMoreElements()) {
            final ImageAttachment imageAttachment;
            maxNumber = Math.max(maxNumber, Integer.parseInt((imageAttachment = (ImageAttachment)elements.nextElement()).getName().substring(imageAttachment.getName().lastIndexOf(95) + 4)));
        }
        return maxNumber;
    }

    protected final void render(final GraphicsContext graphicsContext) {
        final String localize = Localizer.findKey("IMAGE_SIZE");
        final StringBuffer sbuffer = new StringBuffer(40);
        sbuffer.append(localize);
        sbuffer.append(" ");
        sbuffer.append(TimeFormat.formatSize(this.totalBytes()));
        graphicsContext.setColor(16777215);
        final short x = (short)(super.width - super.font.stringWidth(sbuffer.toString()) >> 1);
        final short headerY = 2;
        super.font.drawString(graphicsContext, sbuffer.toString(), x, headerY, 20);
        final short separatorY = (short)(headerY + (super.font.getLineHeight() + 1));
        graphicsContext.drawLine(0, separatorY, super.width, separatorY);
        final short top = (short)(separatorY + 2);
        final byte itemCount = (byte)this.items.size();
        byte topIndex = this.topIndex;
        // Rows are laid out top to bottom from topIndex, and only the focused row has its visible
        // flag set.
        for (byte row = 0; row < this.itemsPerPage && topIndex < itemCount; ++topIndex, ++row) {
            final FormItem formItem;
            (formItem = (FormItem)this.items.elementAt(topIndex)).x = 0;
            formItem.y = (short)(top + row * formItem.getHeight());
            formItem.setVisible(topIndex == this.focusIndex);
            formItem.render(graphicsContext);
        }
    }

    protected final boolean acceptsKey(final int keyCode, final int gameAction) {
        // 1 and 6 are the MIDP Canvas UP and DOWN game actions.
        return gameAction == 1 || gameAction == 6;
    }

    protected final boolean handleKeyRepeated(final int keyCode, final int gameAction) {
        return this.handleKeyReleased(keyCode, gameAction);
    }

    protected final boolean handleKeyReleased(final int keyCode, final int gameAction) {
        boolean handleKeyReleased = false;
        if (gameAction == 1) {
            this.focusIndex--;
            this.scrollUp();
            handleKeyReleased = true;
            this.notifyRepaint();
        }
        else if (gameAction == 6) {
            ++this.focusIndex;
            this.scrollDown();
            handleKeyReleased = true;
            this.notifyRepaint();
        }
        else if (this.focusIndex >= 0 && !this.items.isEmpty()) {
            if (this.focusIndex >= this.items.size()) {
                this.focusIndex = (byte)(this.items.size() - 1);
            }
            final FormItem formItem;
            (formItem = (FormItem)this.items.elementAt(this.focusIndex)).setVisible(true);
            handleKeyReleased = formItem.handleKeyReleased(keyCode, gameAction);
        }
        return handleKeyReleased;
    }

    /**
     * With 7 rows per page, top 0 and the focus moving to 7, top becomes 7; on an empty list the
     * focus ends at -1.
     */
    public final void scrollDown() {
        if (this.focusIndex >= this.items.size()) {
            this.focusIndex = (byte)(this.items.size() - 1);
        }
        if (this.topIndex + this.itemsPerPage <= this.focusIndex) {
            this.topIndex += this.itemsPerPage;
        }
    }

    /**
     * With 7 rows per page, top 7 and focus 6, top goes back to 0; it never drops below 0.
     */
    public final void scrollUp() {
        if (this.focusIndex < 0) {
            this.focusIndex = 0;
        }
        if (this.topIndex > this.focusIndex) {
            this.topIndex -= this.itemsPerPage;
            if (this.topIndex < 0) {
                this.topIndex = 0;
            }
        }
    }

    /**
     * Sums every item's data length for the header.
     */
    private long totalBytes() {
        long total = 0L;
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            total += ((ImageAttachment)this.items.elementAt(i)).data.length;
        }
        return total;
    }
}
