package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A wrapper for widgets that scrolls content that is too long to fit
 * within the view by maintaining an internal offset value.
 */
public final class Slider extends FormItem implements ValueListener {

    /** The hosted (scrolling) widget. */
    private TextEditor content;

    /** The scroll y-offset. */
    private int scrollOffset;

    /** The cached width of the content. */
    private short contentWidth;

    /** The scrollbar Y position. */
    private short thumbPosition = y;

    /** The scrollbar travel length. */
    private short trackLength;

    /** Cached scrollbar image. */
    private Image trackImage;

    /** The scaled middle segment of the scrollbar thumb. */
    private Sprite thumbImage;

    /** The total height of the scrollbar thumb. */
    private short thumbSize;

    /** The width reserved for the scrollbar. */
    private static short lineHeight = -1;

    /** The Y offset of the contained content start.  */
    private short contentTop = y;


    /**
     * Creates a new scrollable item around the specified item.
     * 
     * @param content The item to wrap.
     */
    public Slider(final TextEditor content) {
        super(true);
        this.content = content;
        this.content.setListener(this);
        this.scrollOffset = 0;
        height = Screen.height;
        width = Screen.width;
        // Caches the width the content actually accepted, which is what paint later narrows or
        // restores.
        syncContentWidth();
    }

    /**
     * Called to change the scrolled y-offset. Ignored if the content fits into this item.
     * 
     * @param offset The new offset value.
     */
    public void valueChanged(final int offset) {
        // The offset is accepted only while the content is taller than the item; otherwise the
        // previous offset stays.
        final int contentHeight = content.getContentHeight();
        if (height < contentHeight) {
            scrollOffset = offset;
        }
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#getWidth()
     */
    public short getWidth() {
        return width;
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#setParent(unnamed.ScreenManager)
     */
    protected void setParent(final ScreenManager screenManager) {
        super.setParent(screenManager);
        content.setParent(screenManager);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#setX(short)
     */
    public void setX(final short x) {
        super.setX(x);
        content.setX(x);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#setY(short)
     */
    protected void setY(final short y) {
        super.setY(y);
        content.setY(y);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#setWidth(short)
     */
    public void setWidth(final short width) {
        // Skips re-laying out the content when the width is unchanged.
        if (this.width != width) {
            super.setWidth(width);
            syncContentWidth();
        }
    }

    /**
     * The height the screen shares out to this item is the content's view height too.
     */
    public void setHeight(final short height) {
        super.setHeight(height);
        content.setHeight(height);
    }

    /**
     * Synchronizes the width of the contained content with the width of this container.
     */
    private void syncContentWidth() {
        content.setWidth(width);
        contentWidth = content.getWidth();
    }

    /**
     * Returns the height of this item, at most the screen height.
     * 
     * @return Returns the height of this item.
     */
    public short getHeight() {
        short h = -1;
        final short contentHeight = content.getHeight();

        // Caps the reported height at the screen height; shorter content reports its own height.
        if (contentHeight > Screen.height) {
            h = Screen.height;
        } else {
            h = content.getHeight();
        }
        return h;
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#isInteractive()
     */
    public boolean isInteractive() {
        return true;
    }

    /**
     * Returns a reference to the wrapped content.
     * 
     * @return The wrapped content.
     */
    public FormItem getInnerItem() {
        return content;
    }

    /**
     * This method draws the scroll item.
     * 
     * @param g The <code>GraphicsContext</code> object to work on.
     */
    protected void paint(final GraphicsContext g) {
        int contentHeight = -1;
        // The isWithinContent check runs first. The content height is fetched here only when the
        // content may still fit; otherwise it is fetched once a scrollbar is needed. contentHeight
        // stays -1 until it has been fetched.
        final boolean fitsInViewPort = content.isWithinContent(height);

        // check if the content actually fits into this item's bounds
        boolean contentLargerThanViewPort = !fitsInViewPort;
        if (!contentLargerThanViewPort) {
            contentHeight = content.getContentHeight();
            contentLargerThanViewPort = contentHeight > height;
        }

        if (contentLargerThanViewPort) {
            // draw the elevator
            final IconCache images = IconCache.getInstance();
            // Track length is the item height minus the top and bottom end pieces, e.g. 200 - 8 -
            // 8 = 184.
            this.trackLength = (short) (this.height - (images.scrollEnd.getHeight2() << 1));

            // initialize thumb Y as the content starting Y 
            this.contentTop = (short) (this.y + images.scrollEnd.getHeight2());

            // Computed once for all instances from the track image width plus 4 pixels; -1 means
            // not yet computed.
            if (lineHeight < 0) {
                lineHeight = (short) (images.scrollTrack.getWidth() + 4);
            }

            final short scrollbarWidth = lineHeight;

            // Subtracts the scrollbar width from the cached full width, not from the content's
            // current width, so repeated paints do not keep shrinking the content. The else branch
            // restores the full width.
            content.setWidth((short) (contentWidth - scrollbarWidth));

            if (contentHeight < 0) {
                contentHeight = content.getContentHeight();
            }

            final short elevatorX = (short) (width - images.scrollTrack.getWidth() - 2 + x);
            final short elevatorWidth = (short) images.scrollTrack.getWidth();
            final short elevatorHeight = height;

            // The track is drawn once into an offscreen image and reused on later paints; setSize
            // clears it so it is redrawn.
            if (this.trackImage == null || elevatorWidth != this.trackImage.getWidth() || elevatorHeight != this.trackImage.getHeight()) {
                this.trackImage = Image.createImage(elevatorWidth, elevatorHeight);
                final GraphicsContext buffer = new GraphicsContext(this.trackImage.getGraphics());

                // Centres the end pieces horizontally. Subtraction binds tighter than the shift,
                // so (12 - 8) >> 1 = 2.
                final int xLeft = elevatorWidth - images.scrollEnd.getWidth() >> 1;
                images.scrollEnd.draw(buffer, xLeft, 0);

                int y = images.scrollEnd.getHeight2();
                final int dy = images.scrollTrack.getHeight2();
                final int boundY = elevatorHeight - images.scrollEnd.getHeight2();

                // Tiles middle segments only while a whole one fits above the lower end piece.
                // The remaining gap is covered by the extra segment drawn just above it.
                while (y + dy < boundY) {
                    images.scrollTrack.draw(buffer, 0, y);
                    y += dy;
                }
                images.scrollTrack.draw(buffer, 0, boundY - dy);

                // The lower end piece is placed from the bottom edge upward so it always ends
                // flush with the track.
                images.scrollEnd.draw(buffer, xLeft, boundY);
            }

            // This y is the item's field, so the track starts at the item's top edge.
            g.drawImage(this.trackImage, elevatorX, y);

            final int visibleHeight = height;

            // Maps the scroll offset onto the free track length. Example: trackLength 184,
            // thumbSize 40, content 600, view 200 and offset 200 give 200 * 144 / 400 = 72. That
            // is clamped to 0..144 and then shifted by contentTop. thumbSize here is the value
            // left by an earlier paint, 0 on the first one.
            int yPos = scrollOffset * (trackLength - thumbSize) / (contentHeight - visibleHeight);
            yPos = Math.min(yPos, trackLength - thumbSize);
            yPos = Math.max(0, yPos);
            yPos += contentTop;

            thumbPosition = (short) yPos;

            // thumb length in proportion to the visible part of the content
            short thumbHeight = (short) (trackLength * height / content.getContentHeight());
            // Keeps the thumb at least 10 pixels tall so it stays visible for very long content.
            if (thumbHeight < 10) {
                thumbHeight = 10;
            }
            if (this.thumbImage == null || thumbHeight != this.thumbImage.getHeight2()) {
                this.thumbImage = Screen.scaleSprite(images.scrollThumb, images.scrollThumb.getWidth(), thumbHeight);
                // thumbSize is taken from the scaled image, so any rounding during scaling is
                // reflected in the thumb travel.
                this.thumbSize = (short) this.thumbImage.getHeight2();
            }
            this.thumbImage.draw(g, elevatorX, thumbPosition);
        } else {
            // content fits into this item's bounds
            // give it the full width
            this.trackLength = -1;
            content.setWidth(contentWidth);
        }

        // paint
        content.render(g);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#setSize(short, short)
     */
    protected void setSize(final short width, final short height) {
        setWidth(width);
        setHeight(height);
        // Dropping the cached images makes the next paint rebuild them at the new size.
        this.trackImage = null;
        this.thumbImage = null;
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.FormItem#setFocused(boolean)
     */
    public void setFocused(final boolean focused) {
        super.setFocused(focused);
        // Passes the focus change on, so the content recomputes its own state.
        content.setFocused(focused);
    }

    /**
     * Made public for ValueListener; the content hands its visibility requests to this wrapper.
     */
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
    }

    protected boolean handleKeyPressed(final int keyCode, final int direction) {
        return content.handleKeyPressed(keyCode, direction);
    }

    protected boolean handleKeyRepeated(final int keyCode, final int direction) {
        return content.handleKeyRepeated(keyCode, direction);
    }

    protected boolean handleKeyReleased(final int keyCode, final int direction) {
        return content.handleKeyReleased(keyCode, direction);
    }

    public void nextFont() {
        content.nextFont();
    }

    public void previousFont() {
        content.previousFont();
    }
}
