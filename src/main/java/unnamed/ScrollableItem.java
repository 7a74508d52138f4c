package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A wrapper for widgets that scrolls content that is too long to fit
 * within the view by maintaining an internal offset value.
 */
public final class ScrollableItem extends Widget implements SelectionListener {

    /** The hosted (scrolling) widget. */
    private ClickableWidget content;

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
    private Drawable thumbImage;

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
    public ScrollableItem(final ClickableWidget content) {
        super(true);
        this.content = content;
        this.content.setListener(this);
        this.scrollOffset = 0;
        height = ScreenUtil.screenHeight;
        width = ScreenUtil.screenWidth;
        // Caches the width the content actually accepted, which is what paint later narrows or
        // restores.
        syncContentWidth();
    }

    /**
     * Called to change the scrolled y-offset. Ignored if the content fits into this item.
     * 
     * @param offset The new offset value.
     */
    public void setScrollOffset(final int offset) {
        // The offset is accepted only while the content is taller than the item; otherwise the
        // previous offset stays.
        final int contentHeight = content.getContentHeight();
        if (height < contentHeight) {
            scrollOffset = offset;
        }
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#getWidth()
     */
    @Override
    public short getWidth() {
        return width;
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#setParent(unnamed.ScreenManager2)
     */
    public void setParent(final ScreenManager2 screenManager) {
        super.setParent(screenManager);
        content.setParent(screenManager);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#setX(short)
     */
    public void setX(final short x) {
        super.setX(x);
        content.setX(x);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#setWidth(short)
     */
    public void setWidth(final short width) {
        // Skips re-laying out the content when the width is unchanged.
        if (this.width != width) {
            super.setWidth(width);
            syncContentWidth();
        }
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
    public short getHeight3() {
        short h = -1;
        final short contentHeight = content.getHeight3();

        // Caps the reported height at the screen height; shorter content reports its own height.
        if (contentHeight > ScreenUtil.screenHeight) {
            h = ScreenUtil.screenHeight;
        } else {
            h = content.getHeight3();
        }
        return h;
    }

    /**
     * Checks whether the contained widget is in the active state, eg. currently selected or in edit mode.
     * 
     * @return Returns <code>true</code> if the contained widget is active, <code>false</code> otherwise.
     */
    public boolean isActive() {
        return content.isActive();
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#isInteractive()
     */
    public boolean isInteractive() {
        return true;
    }

    /**
     * Returns a reference to the wrapped content.
     * 
     * @return The wrapped content.
     */
    public Widget getContent() {
        return content;
    }

    /**
     * This method draws the scroll item.
     * 
     * @param g The <code>OffsetGraphics</code> object to work on.
     */
    protected void paint(final OffsetGraphics g) {
        int contentHeight = -1;
        // The fitsWithin check runs first. The content height is fetched here only when the
        // content may still fit; otherwise it is fetched once a scrollbar is needed. contentHeight
        // stays -1 until it has been fetched.
        final boolean fitsInViewPort = content.fitsWithin(height);

        // check if the content actually fits into this item's bounds
        boolean contentLargerThanViewPort = !fitsInViewPort;
        if (!contentLargerThanViewPort) {
            contentHeight = content.getContentHeight();
            contentLargerThanViewPort = contentHeight > height;
        }

        if (contentLargerThanViewPort) {
            // draw the elevator
            final ThemeImages images = ThemeImages.getInstance();
            // Track length is the item height minus the top and bottom end pieces, e.g. 200 - 8 -
            // 8 = 184.
            this.trackLength = (short) (this.height - images.radioOff.getHeight() - images.dropdownArrow.getHeight());

            // initialize thumb Y as the content starting Y 
            this.contentTop = (short) (this.y + images.radioOff.getHeight());

            // Computed once for all instances from the arrow image width plus 4 pixels; -1 means
            // not yet computed.
            if (lineHeight < 0) {
                final Drawable arrowImage = ThemeImages.getInstance().getArrowImage();
                lineHeight = (short) (arrowImage.getWidth() + 4);
            }

            final short scrollbarWidth = lineHeight;

            // Subtracts the scrollbar width from the cached full width, not from the content's
            // current width, so repeated paints do not keep shrinking the content. The else branch
            // restores the full width.
            content.setWidth((short) (contentWidth - scrollbarWidth));

            if (contentHeight < 0) {
                contentHeight = content.getContentHeight();
            }

            final short elevatorX = (short) (width - ThemeImages.getInstance().getArrowImage().getWidth() - 2 + x);
            final short elevatorWidth = (short) images.checkboxOff.getWidth();
            final short elevatorHeight = height;

            // The track is drawn once into an offscreen image and reused on later paints; resize
            // clears it so it is redrawn.
            if (this.trackImage == null || elevatorWidth != this.trackImage.getWidth() && elevatorHeight != this.trackImage.getHeight()) {
                // get a non-lcdui.Graphics object
                this.trackImage = Image.createImage(elevatorWidth, elevatorHeight);
                final OffsetGraphics buffer = new OffsetGraphics(this.trackImage.getGraphics());

                final ThemeImages parts = ThemeImages.getInstance();

                // Centres the end pieces horizontally. Subtraction binds tighter than the shift,
                // so (12 - 8) >> 1 = 2.
                final int xLeft = elevatorWidth - parts.radioOff.getWidth() >> 1;
                int yLeft = 0;
                parts.radioOff.draw(buffer, xLeft, yLeft);

                yLeft += parts.radioOff.getHeight();
                parts.radioOn.draw(buffer, 0, yLeft);
                yLeft += parts.radioOn.getHeight();

                int y = yLeft;
                final int dy = parts.checkboxOff.getHeight();
                final int boundY = elevatorHeight - parts.dropdownArrow.getHeight() - parts.checkboxOn.getHeight();

                // Tiles middle segments only while a whole one fits above the lower end pieces.
                // The remaining gap is covered by the extra segment drawn just above the bottom
                // end piece.
                while (y + dy < boundY) {
                    parts.checkboxOff.draw(buffer, 0, y);
                    y += dy;
                }

                // The lower pieces are placed from the bottom edge upward so they always end flush
                // with the track.
                y = (short) (elevatorHeight - parts.dropdownArrow.getHeight());
                parts.dropdownArrow.draw(buffer, xLeft, y);

                y = (short) (y - parts.checkboxOn.getHeight());
                parts.checkboxOn.draw(buffer, 0, y);

                y = (short) (y - parts.checkboxOff.getHeight());
                parts.checkboxOff.draw(buffer, 0, y);
            }

            // This y is the item's field, not the variable declared inside the block above, so the
            // track starts at the item's top edge.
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

            final short thumbX = elevatorX;
            final short thumbY = thumbPosition;

            Drawable whiteHighlightMiddleSegment = null;
            short highlightSectionHeight = -1;

            final ScrollableItem scrollableArea = this;

            final ThemeImages images1 = ThemeImages.getInstance();

            final ClickableWidget item = scrollableArea.content;

            short heightBoundary = (short) (scrollableArea.height - images1.radioOff.getHeight() - images1.dropdownArrow.getHeight());

            // thumb length in proportion to the visible part of the content
            heightBoundary = (short) (heightBoundary * scrollableArea.height / item.getContentHeight());

            if (scrollableArea.thumbImage == null || heightBoundary != scrollableArea.thumbImage.getHeight()) {
                highlightSectionHeight = heightBoundary;

                final int halfHighlightHeight = highlightSectionHeight;
                // Keeps the thumb at least 10 pixels tall so it stays visible for very long
                // content.
                if (halfHighlightHeight < 10) {
                    highlightSectionHeight = 10;
                }

                // Only the middle segment is stretched; the top and bottom caps keep their own
                // heights.
                final int middleSectionHeight = highlightSectionHeight - images1.getSelectionImage().getHeight() - images1.getHighlightImage().getHeight();

                Drawable whiteHighlight = images1.getArrowImage();
                whiteHighlight = ScreenUtil.scaleDrawable(whiteHighlight, whiteHighlight.getWidth(), (short) middleSectionHeight);

                scrollableArea.thumbImage = whiteHighlight;
                // thumbSize is taken from the scaled image, so any rounding during scaling is
                // reflected in the thumb travel.
                scrollableArea.thumbSize = (short) (scrollableArea.thumbImage.getHeight() + images1.getSelectionImage().getHeight() + images1.getHighlightImage().getHeight());
            }
            whiteHighlightMiddleSegment = scrollableArea.thumbImage;
            final short regionX = thumbX;
            int regionY = thumbY;

            final Drawable selectionTopImage = images1.getSelectionImage();
            selectionTopImage.draw(g, regionX, regionY);

            regionY += selectionTopImage.getHeight();

            whiteHighlightMiddleSegment.draw(g, regionX, regionY);

            final short highlightX = regionX;
            final short highlightY = (short) (regionY + whiteHighlightMiddleSegment.getHeight());

            final Drawable selectionBottomImage = images1.getHighlightImage();
            selectionBottomImage.draw(g, highlightX, highlightY);
        } else {
            // content fits into this item's bounds
            // give it the full width
            this.trackLength = -1;
            content.setWidth(contentWidth);
        }

        // paint
        content.paint(g);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#setOffsetX(short)
     */
    protected void setOffsetX(final short offsetX) {
        super.setOffsetX(offsetX);
        content.setOffsetX(offsetX);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#setOffsetY(short)
     */
    protected void setOffsetY(final short offsetY) {
        super.setOffsetY(offsetY);
        content.setOffsetY(offsetY);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#resize(short, short)
     */
    protected void resize(final short width, final short height) {
        setWidth(width);
        setX(width);
        // Dropping the cached images makes the next paint rebuild them at the new size.
        this.trackImage = null;
        this.thumbImage = null;
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#setHighlighted(boolean)
     */
    protected void setHighlighted(final boolean highlighted) {
        super.setHighlighted(highlighted);
        content.setHighlighted(highlighted);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#setFocused(boolean)
     */
    public void setFocused(final boolean focused) {
        super.setFocused(focused);
        // Lets the content recompute its own state after the focus change.
        content.updateState();
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#keyPressed(int, int)
     */
    protected boolean keyPressed(final int keyCode, final int direction) {
        return content.keyPressed(keyCode, direction);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#keyRepeated(int, int)
     */
    protected boolean keyRepeated(final int keyCode, final int direction) {
        return content.keyRepeated(keyCode, direction);
    }

    /*
     *  (non-Javadoc)
     * @see unnamed.Widget#keyReleased(int, int)
     */
    protected boolean keyReleased(final int keyCode, final int direction) {
        return content.keyReleased(keyCode, direction);
    }
}
