/*
 * A pop-up list of localisation keys shown above a given point, with one highlighted row.
 * setViewport resets the selection to 0 and shows the list when there are two or more items; with
 * exactly one item it confirms that item at once. render builds the layout on the first paint
 * after a reset, marked by truncateWidth == -1. It then draws either a plain rounded box or, when
 * IconCache has a profileIcon, a framed box from drawContents. handleCommand moves the selection
 * or closes the list through activateSelection; on confirm it also posts a CommandRunner holding
 * this list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

final class ItemList2 extends CenteredDialog {
    private Vector items;
    /**
     * Kept within 0..items.size()-1 by the wrap-around in handleCommand.
     */
    private byte selectedIndex;
    private ResultCallback callback;
    /**
     * Swaps the roles of keyLeft and keyRight between moving down and dismissing. It also picks
     * whether the saved right or left soft-key label is restored on close.
     */
    private boolean reversed;
    private SoftKeyItem softKeys;
    private short viewportX;
    private short viewportY;
    private Sprite topLeftIcon;
    private Sprite topIcon;
    private Sprite bottomIcon;
    private Sprite leftIcon;
    private Sprite rightIcon;
    /**
     * Pixel limit used when cutting long labels. -1 marks the layout as stale, so the next render
     * rebuilds it; setItems and setBounds reset it.
     */
    private short truncateWidth;
    private short innerWidth;
    private short innerHeight;
    private short maxLabelWidth;
    /**
     * Rebuilt on every paint, holding each row's left x and top y.
     */
    private short[][] itemBounds;
    private byte itemHeight;
    private short margin;
    /**
     * Total height of all rows, used to align them to the bottom of the framed box.
     */
    private short contentHeight;
    private short leftX;
    private short topY;
    private short bottomY;
    private short rightX;
    private short scrollX;
    private short scrollY;
    private short textX;
    /**
     * measureItems never returns less than half the screen width.
     */
    private static final short minWidth = (short) (Screen.width >> 1);

    public ItemList2(ScreenManager parent, Vector newItems, ResultCallback newCallback, SoftKeyItem newSoftKeys, boolean newReversed) {
        // The 140x95 size is replaced by the layout that render computes on its first paint.
        super(parent, (short) 140, (short) 95, false);
        selectedIndex = -1;
        truncateWidth = -1;
        callback = newCallback;
        reversed = newReversed;
        softKeys = newSoftKeys;
        selectedIndex = 0;
        setItems(newItems);
        setFont(pickFont());
    }

    public final Vector getItems() {
        return items;
    }

    public final void setItems(Vector newItems) {
        topLeftIcon = null;
        topIcon = null;
        bottomIcon = null;
        leftIcon = null;
        rightIcon = null;
        truncateWidth = -1;
        items = newItems;
        // The font is chosen only after items is set, because pickFont measures the item count.
        setFont(pickFont());
        Sprite icon;
        // With more than one item and side icons enabled, getScaled is called on the first item's
        // icon, if it has one.
        if (newItems != null && newItems.size() > 1 && IconCache.getInstance().hasSideIcons() && (icon = itemIcon((byte) 0)) != null) {
            icon.getScaled();
        }
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    public final void setViewport(short viewX, short viewY) {
        selectedIndex = 0;
        viewportX = viewX;
        viewportY = viewY;
        // The list is shown only when there are at least two rows to choose from.
        if (items.size() > 1) {
            parent.showDialog(this, false);
            notifyRepaint();

            if (IconCache.getInstance().hasSideIcons()) {
                int requiredSize;
                // The LRU cache limit only grows, to (items + 1) × icon width × icon height × 4.
                // For example, 3 items with 20x20 icons need 4 × 400 × 4 = 6400.
                if ((requiredSize = ((byte) items.size() + 1) * IconCache.getInstance().getIconWidth() * IconCache.getInstance().getIconHeight() << 2) > LruCache.getInstance().getMaxSize()) {
                    LruCache.getInstance().setMaxSize(requiredSize);
                }
            }
        } else {
            if (items.size() == 1) {
                // Passing keyCall with FIRE takes the select branch of handleCommand, just as if
                // the user had confirmed.
                handleCommand(ScreenManager.keyCall, Canvas.FIRE);
            }
        }
    }

    protected final void render(GraphicsContext graphics) {
        if (IconCache.getInstance().profileIcon == null) {
            if (items.size() > 0) {
                if (truncateWidth == -1) {
                    short ellipsisWidth;
                    // Labels are cut so that, with "..." added, they fit in the screen width less
                    // 6 pixels.
                    short truncatedMaxWidth = (short) (Screen.width - 6 - (ellipsisWidth = (short) font.stringWidth("...")));
                    truncateWidth = truncatedMaxWidth;
                    // measureItems adds 6 + 1 to the widest label, and 1 more is added here. A
                    // widest label of 100 gives 108, unless half the screen is wider.
                    width = innerWidth = (short) (measureItems(truncatedMaxWidth, 1) + 1);
                    height = innerHeight = computeHeight(font);
                    maxLabelWidth = (short) (innerWidth - 6);
                    updateOffsets(innerWidth, innerHeight);
                    // Rows step by the plain line height, while computeHeight reserved 2 more
                    // pixels per row, so spare space is left at the bottom.
                    itemHeight = (byte) font.getLineHeight();
                    textX = (short) (x + 3);
                }
                graphics.setColor(15514448);
                graphics.fillRoundRect(x, y, innerWidth, innerHeight, 15, 15);
                graphics.setColor(7955252);
                graphics.drawRoundRect(x, y, innerWidth, innerHeight, 15, 15);
                byte count = (byte) items.size();
                itemBounds = new short[count][2];
                // The first row starts items.size() pixels below the top edge.
                short top = (short) (y + items.size());
                for (byte row = 0; row < count; row++) {
                    if (selectedIndex == row) {
                        graphics.setColor(6769684);
                        graphics.fillRect(x, top, innerWidth, itemHeight);
                        graphics.setColor(7955252);
                        graphics.drawRect(x, top, innerWidth, itemHeight);
                    }
                    itemBounds[row][0] = x;
                    itemBounds[row][1] = top;
                    graphics.setColor(selectedIndex == row ? 15658734 : 0);
                    // Each item is a localisation key; the translated text is what gets measured
                    // and drawn.
                    String text = Localizer.findKey((String) items.elementAt(row));
                    // Only labels wider than the box less 6 pixels are cut to truncateWidth and
                    // given "...".
                    if (font.stringWidth(text) > maxLabelWidth) {
                        text = new StringBuffer().append(truncateText(text, truncateWidth, font)).append("...").toString();
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so textX and top mark the text's
                    // top-left corner.
                    font.drawString(graphics, text, textX, top, 20);
                    top += itemHeight;
                }
            }
        } else {
            drawContents(graphics);
        }
    }

    /**
     * Key repeats and releases share one handler, and a repaint is requested only when the
     * event was consumed.
     */
    protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
        boolean handled;
        if (handled = handleCommand(keyCode, gameAction)) {
            notifyRepaint();
        }
        return handled;
    }

    protected final boolean handleKeyReleased(int keyCode, int gameAction) {
        boolean handled;
        if (handled = handleCommand(keyCode, gameAction)) {
            notifyRepaint();
        }
        return handled;
    }

    protected final void setBounds(short viewX, short viewY, short width, short height) {
        // A resize makes the cached layout stale and picks the font again, so the next render
        // works out the box from scratch.
        super.setSize(width, height);
        viewportX = viewX;
        viewportY = viewY;
        truncateWidth = -1;
        setFont(pickFont());
    }

    /**
     * If the list would run past parent.screenWidth, x is pulled left so its right edge meets
     * that bound; otherwise it sits at 0. The list is placed above the viewport point, e.g.
     * viewportY 200 with height 60 gives y = 140.
     */
    private void updateOffsets(int listWidth, int listHeight) {
        if (viewportX + listWidth >= parent.screenWidth) {
            x = (short) (parent.screenWidth - listWidth);
        } else {
            x = 0;
        }
        y = (short) (viewportY - listHeight);
    }

    /**
     * Returns the widest label after cutting to limit, plus 6 pixels of padding and extra, but
     * never less than minWidth. extra is 1 for the plain list and twice the side-icon width for
     * the framed one.
     */
    private short measureItems(short limit, int extra) {
        short width = 0;
        for (byte i = 0; i < items.size(); i++) {
            width = (short) Math.max(width, font.stringWidth(truncateText(Localizer.findKey((String) items.elementAt(i)), limit, font)));
        }
        return (short) Math.max(width + 6 + extra, minWidth);
    }

    /**
     * Three layouts are possible. The plain list gives each row lineHeight + 2. The framed list
     * adds 60% of the icon width when side icons are on, and twice the flag icon height plus 4
     * otherwise. For example, 4 rows at line height 14 with no profileIcon give 64.
     */
    private short computeHeight(TextFont textFont) {
        short iconHeight;
        if (IconCache.getInstance().profileIcon == null) {
            iconHeight = (short) (items.size() * (textFont.getLineHeight() + 2));
        } else if (IconCache.getInstance().hasSideIcons()) {
            iconHeight = (short) (items.size() * textFont.getLineHeight() + IconCache.getInstance().getIconWidth() * 6 / 10);
        } else {
            iconHeight = (short) (items.size() * textFont.getLineHeight() + (IconCache.getInstance().flagIcon.getHeight2() << 1) + 4);
        }
        return iconHeight;
    }

    private boolean handleCommand(int keyCode, int gameAction) {
        if (items == null) {
            return false;
        }
        boolean handled = false;
        // A non-negative key code returns false at once, so game actions count only when they come
        // with a negative key code.
        if (keyCode >= 0) {
            return false;
        } else if (gameAction == Canvas.LEFT || gameAction == Canvas.DOWN || reversed && keyCode == ScreenManager.keyLeft || !reversed && keyCode == ScreenManager.keyRight) {
            // Moving down wraps from the last row to 0: with 3 items, index 2 becomes 0.
            selectedIndex++;
            if (selectedIndex == items.size()) {
                selectedIndex = 0;
            }
            notifyRepaint();
            handled = true;
        } else if (gameAction == Canvas.RIGHT || gameAction == Canvas.UP) {
            // Moving up wraps from 0 to the last row.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (items.size() - 1);
            }
            notifyRepaint();
            handled = true;
        } else if (gameAction == Canvas.FIRE || keyCode == ScreenManager.keyCall) {
            // Without a callback the list stays open, but the key is still reported as handled.
            if (callback != null) {
                activateSelection();
                // The command runs later from the queue, after the list has been closed just
                // above.
                RunnableQueue.post(new CommandRunner(this));
            }
            handled = true;
        } else if (keyCode == ScreenManager.keyDelete || reversed && keyCode == ScreenManager.keyRight || !reversed && keyCode == ScreenManager.keyLeft) {
            activateSelection();
            handled = true;
        }
        return handled;
    }

    /**
     * Closes the list if it is on screen and restores the soft-key label saved for the side in
     * use: the right label when reversed, the left otherwise. The saved label is cleared, so a
     * second call restores nothing more.
     */
    private void activateSelection() {
        softKeys.reset();
        if (parent.containsLayer(this)) {
            removeFromScreen();
        }

        if (reversed) {
            if (softKeys.rightLabelSaved != null) {
                softKeys.setRightLabel(softKeys.rightLabelSaved);
                softKeys.rightLabelSaved = null;
            }
        } else {
            if (softKeys.leftLabelSaved != null) {
                // The left label is set directly, so the repaint is requested by hand here, while
                // the right side goes through setRightLabel.
                softKeys.leftLabel = softKeys.leftLabelSaved;
                softKeys.notifyRepaint();
                softKeys.leftLabelSaved = null;
            }
        }
    }

    // Returns the longest prefix of text whose width does not exceed limit.
    private static String truncateText(String text, short limit, TextFont font) {
        boolean truncated = false;
        short width = 0;
        short index = 0;
        int length = (short) text.length();
        // Stops at the first character that would push the summed width past limit, so index
        // counts only the characters that fit. If even the first character is too wide, the result
        // is empty.
        while (index < length && !truncated) {
            width += font.charWidth(text.charAt(index));
            if (width > limit) {
                truncated = true;
            } else {
                index++;
            }
        }
        return text.substring(0, index);
    }

    /**
     * Framed variant of render. On a stale layout it sizes the box with room for side pieces,
     * scales the centre and edge sprites to fit, and caches their positions. Every paint then
     * draws the frame, the selected item's icon if it has one, and the rows aligned to the bottom.
     */
    private void drawContents(GraphicsContext graphics) {
        if (items.size() > 0) {
            IconCache icons = IconCache.getInstance();

            if (truncateWidth == -1) {
                short headIconWidth;
                margin = (short) (headIconWidth = (short) icons.profileIcon.getWidth());
                short flagIconHeight = (short) icons.flagIcon.getHeight2();
                itemHeight = (byte) font.getLineHeight();
                short ellipsisWidth = (short) font.stringWidth("...");
                // The label limit leaves room for a side piece on each side, 6 pixels of padding
                // and the ellipsis.
                short truncatedMaxWidth = (short) ((short) (Screen.width - 6 - (headIconWidth << 1)) - ellipsisWidth);
                truncateWidth = truncatedMaxWidth;
                short iconHeight = IconCache.getInstance().getIconHeight();
                short iconWidth = IconCache.getInstance().getIconWidth();

                super.width = innerWidth = measureItems(truncatedMaxWidth, headIconWidth << 1);
                super.height = innerHeight = computeHeight(font);

                updateOffsets(innerWidth, innerHeight);

                maxLabelWidth = (short) (innerWidth - 6);
                contentHeight = (short) (items.size() * itemHeight);

                // The stretched centre and edge pieces cover everything except the corner-sized
                // margins at each side.
                short iconMaxWidth = (short) (innerWidth - (headIconWidth << 1));
                short iconMaxHeight = (short) (innerHeight - (flagIconHeight << 1));

                topLeftIcon = Screen.scaleSprite(icons.headIcon, iconMaxWidth, iconMaxHeight);
                topIcon = Screen.scaleSprite(icons.flagIcon, iconMaxWidth, flagIconHeight);
                bottomIcon = Screen.scaleSprite(icons.sizeIcon, iconMaxWidth, flagIconHeight);
                leftIcon = Screen.scaleSprite(icons.profileIcon, headIconWidth, iconMaxHeight);
                rightIcon = Screen.scaleSprite(icons.contactIcon, headIconWidth, iconMaxHeight);

                leftX = (short) (x + headIconWidth);
                topY = (short) (super.y + flagIconHeight);
                bottomY = (short) (super.y + innerHeight - flagIconHeight);
                rightX = (short) (x + innerWidth - headIconWidth);
                textX = (short) (x + headIconWidth + 3);

                // The item icon is placed only when the icon width is positive. It sits
                // (innerWidth - iconHeight) / 2 from the left edge and half the icon width above
                // the top.
                if (iconWidth > 0) {
                    scrollX = (short) (x + (innerWidth - iconHeight >> 1));
                    scrollY = (short) (super.y - (iconWidth >> 1));
                }
            }
            // Frame: stretched center and edges, then the four corners
            topLeftIcon.draw(graphics, leftX, topY);
            topIcon.draw(graphics, leftX, super.y);
            bottomIcon.draw(graphics, leftX, bottomY);
            leftIcon.draw(graphics, x, topY);
            rightIcon.draw(graphics, rightX, topY);
            icons.pageIconAlt.draw(graphics, x, super.y);
            icons.lockIcon.draw(graphics, rightX, super.y);
            icons.noteIcon.draw(graphics, x, bottomY);
            icons.pageIcon.draw(graphics, rightX, bottomY);
            Sprite iconList;
            // An item that has no icon in IconCache draws nothing here.
            if (selectedIndex != -1 && (iconList = itemIcon(selectedIndex)) != null) {
                iconList.draw(graphics, scrollX, scrollY);
            }
            byte count = (byte) items.size();
            itemBounds = new short[count][2];
            // Rows end 12 pixels above the box bottom. For example, y 100, innerHeight 80 and
            // contentHeight 42 put the first row at 100 - 12 + 38 = 126.
            short top = (short) (super.y - 12);
            top = (short) (top + (innerHeight - contentHeight));
            for (byte row = 0; row < count; row++) {
                if (selectedIndex == row) {
                    short left = x;
                    short fillWidth = innerWidth;
                    // The highlight band spans the full width, with shaded end caps margin/2 wide
                    // and one-pixel divider lines near each side.
                    int leftPad = margin >> 1;
                    int rightPad = margin >> 1;
                    int itemHeightPlusTwo = itemHeight + 2;
                    int yOffset = top - 1;
                    graphics.setColor(6769684);
                    graphics.fillRect(left, yOffset, fillWidth, itemHeightPlusTwo);
                    graphics.setColor(7690266);
                    graphics.fillRect(left, yOffset, leftPad - 1, itemHeightPlusTwo);
                    graphics.setColor(7955252);
                    graphics.fillRect(left + leftPad - 1, yOffset, 1, itemHeightPlusTwo);
                    graphics.setColor(4797195);
                    graphics.fillRect(left + fillWidth - rightPad + 1, yOffset, 1, itemHeightPlusTwo);
                    graphics.setColor(4336650);
                    graphics.fillRect(left + fillWidth - rightPad + 2, yOffset, rightPad - 2, itemHeightPlusTwo);
                }
                itemBounds[row][0] = x;
                itemBounds[row][1] = top;
                graphics.setColor(selectedIndex == row ? 15658734 : 0);
                String text = Localizer.findKey((String) items.elementAt(row));
                if (font.stringWidth(text) > maxLabelWidth) {
                    text = new StringBuffer().append(truncateText(text, truncateWidth, font)).append("...").toString();
                }
                font.drawString(graphics, text, textX, top, 20);
                top += itemHeight;
            }
        }
    }

    private Sprite itemIcon(byte index) {
        // Callers treat a null result as an item with no icon.
        return IconCache.getInstance().getIcon((String) items.elementAt(index));
    }

    /**
     * Uses the default font unless the height it gives would not fit within viewHeight - 15;
     * in that case the small bold font is used. items must already be set.
     */
    private TextFont pickFont() {
        if (computeHeight(Fonts.getDefaultFont()) < parent.viewHeight - 15) {
            return Fonts.getDefaultFont();
        } else {
            return Fonts.boldSmall();
        }
    }

    /**
     * Package-level static readers for the selection, the items and the callback.
     */
    static byte selectedIndexOf(ItemList2 list) {
        return list.selectedIndex;
    }

    static Vector itemsOf(ItemList2 list) {
        return list.items;
    }

    static ResultCallback callbackOf(ItemList2 list) {
        return list.callback;
    }
}
