/*
 * Keeps a caret position as a DocumentCursor in a TextDocument of paragraphs, moves it by page,
 * item or character, and draws it. Each move attaches the paragraph's TextPager to the cursor,
 * changes the pager's pageIndex or itemIndex, and writes the result back with fillPosition. Then
 * updatePosition compares the caret with the document's own cursor and may move that cursor and
 * call scrollTo. draw skips all work while visible is false, and otherwise paints either a block
 * over the current character or a bar, recording nextX and lastY.
 */
package unnamed;

public class Metrics {
    /**
     * Caret position; every method except draw calls getParagraph on it without a null check.
     */
    protected DocumentCursor cursor;
    protected TextDocument document;
    /**
     * In moveLeft it is passed, plus one, to setItemOnLastPage.
     */
    protected short wrapWidth;
    /**
     * Set by draw: one pixel right of the caret, and the y it was drawn at.
     */
    short nextX;
    short lastY;
    /**
     * When true, draw paints a block behind the character instead of a bar.
     */
    boolean masked;
    /**
     * False until set; while false, draw returns before painting or updating nextX and lastY.
     */
    boolean visible;

    public Metrics(TextDocument document, short width) {
        this.document = document;
        wrapWidth = width;
        // Starts at paragraph 0, item 0, offset 0.
        cursor = new DocumentCursor(this.document, 0, 0, 0);
        masked = false;
    }

    /**
     * The copy gets its own cursor object but shares the document; nextX, lastY and visible are
     * not carried over.
     */
    public Metrics copy() {
        return new Metrics(this);
    }

    private Metrics(Metrics other) {
        copyFrom(other);
    }

    public String toString() {
        return cursor.toString();
    }

    public final void setWidth(short width) {
        wrapWidth = width;
    }

    /**
     * Goes to the previous page of this paragraph if there is one. Otherwise, at the document's
     * start it asks the document to move up; elsewhere it enters the previous paragraph's last
     * page at the same item index.
     */
    public void moveUp() {
        TextPager pager = cursor.getParagraph().getPager();
        pager.attach(cursor);
        if (!pager.isAtStart()) {
            TextPager current = pager;
            if (!pager.isAtStart()) {
                current.pageIndex--;
                current.clampIndex();
            }
        } else if (cursor.isAtStart()) {
            document.moveUp();
        } else {
            cursor.moveToPrevParagraph();
            int itemIndex = pager.itemIndex;
            pager = cursor.getParagraph().getPager();
            pager.attach(null);
            pager.setItemOnLastPage(itemIndex);
        }
        pager.fillPosition(cursor);
        updatePosition(pager);
    }

    /**
     * Goes to the next page if there is one. Otherwise, at the document's end it asks the document
     * to move down; elsewhere it enters the next paragraph at the same item index, clamped.
     */
    public void moveDown() {
        TextPager pager = cursor.getParagraph().getPager();
        pager.attach(cursor);
        if (!pager.isAtEnd()) {
            pager.nextPage();
        } else if (cursor.isAtEnd()) {
            document.moveDown();
        } else {
            cursor.moveNextParagraph();
            int itemIndex = pager.itemIndex;
            pager = cursor.getParagraph().getPager();
            pager.attach(null);
            pager.itemIndex = itemIndex;
            pager.clampIndex();
        }
        pager.fillPosition(cursor);
        updatePosition(pager);
    }

    public final void moveLeft() {
        TextPager pager = null;
        // Stays within the paragraph unless the caret is at offset 0 of item 0. Then it steps back
        // one item, or to the last item of the previous page.
        if (!((cursor.charOffset <= 0) && cursor.itemIndex == 0)) {
            pager = cursor.getParagraph().getPager();
            pager.attach(cursor);
            TextPager current = pager;
            if (pager.itemIndex > 0) {
                current.itemIndex--;
            } else if (!current.isAtStart()) {
                current.pageIndex--;
                current.itemIndex = current.currentPage().length() - 1;
            }
        } else if (!cursor.isAtStart()) {
            cursor.moveToPrevParagraph();
            pager = cursor.getParagraph().getPager();
            pager.attach(null);
            pager.setItemOnLastPage(wrapWidth + 1);
        }
        if (pager != null) {
            pager.fillPosition(cursor);
            setCursorInternal(pager);
        }
    }

    public final void moveRight() {
        TextPager pager = null;
        // Stays within the paragraph unless the caret is past the last character of the last
        // component.
        if (!(cursor.charOffset >= cursor.getComponent().getLength()
                && cursor.itemIndex == cursor.getParagraph().size() - 1)) {
            pager = cursor.getParagraph().getPager();
            pager.attach(cursor);
            // At the last item of a page that is not the paragraph's final item, it goes to item 0
            // of the next page; otherwise one item right.
            if (pager.itemIndex >= pager.currentPage().length() - 1
                    && (pager.pageIndex != pager.pages.size() - 1
                        || pager.itemIndex != pager.currentPage().length() - 1)) {
                if (!pager.isAtEnd()) {
                    pager.pageIndex++;
                    pager.itemIndex = 0;
                }
            } else {
                pager.itemIndex++;
            }
        } else if (!cursor.isAtEnd()) {
            cursor.moveNextParagraph();
            pager = cursor.getParagraph().getPager();
            pager.attach(null);
        }
        if (pager != null) {
            pager.fillPosition(cursor);
            onRight(pager);
        }
    }

    public final void reset() {
        cursor = document.getEndCursor();
        onRight(cursor.getParagraph().getPager());
    }

    public final void setCursor(DocumentCursor cursor) {
        // Copies the argument, so later moves never change the caller's cursor.
        this.cursor = new DocumentCursor(cursor);
        TextPager pager = this.cursor.getParagraph().getPager();
        pager.attach(this.cursor);
        updatePosition(pager);
    }

    public final void assignPosition(Metrics other) {
        DocumentCursor cursor = other.cursor;
        // This sets the document on the other instance's own cursor before copying it. If
        // setCursor throws, the caret falls back to the document's end.
        cursor.document = document;
        try {
            setCursor(cursor);
        } catch (Exception e) {
            reset();
        }
    }

    public final boolean isAtStart() {
        return cursor.itemIndex == 0 && cursor.charOffset == 0;
    }

    public final int getAbsoluteOffset() {
        // Offset from the paragraph start: where the component begins, plus the offset inside it.
        return cursor.getParagraph().offsetOf(cursor.getComponent()) + cursor.charOffset;
    }

    public final Paragraph getParagraph() {
        return cursor.getParagraph();
    }

    public final DocumentCursor getCursor() {
        return cursor;
    }

    public final int getItemIndex() {
        return cursor.paragraphIndex;
    }

    public final Component getElement() {
        return cursor.getComponent();
    }

    public final boolean isOnElement(Component component) {
        return component == cursor.getComponent();
    }

    public final boolean isOnLine(int startY, int endY) {
        // The parameters are compared with charOffset. With 0 and 9, offsets 0 to 9 give true, and
        // 10 gives true only at the end of the paragraph's last component.
        return (cursor.charOffset < startY || cursor.charOffset > endY) &&
            ((cursor.itemIndex != cursor.getParagraph().size() - 1 ||
                cursor.getParagraph().componentAt(cursor.itemIndex).getLength() != cursor.charOffset) ||
                cursor.charOffset > endY + 1) ? false : true;
    }

    public final void copyFrom(Metrics source) {
        document = source.document;
        wrapWidth = source.wrapWidth;
        cursor = new DocumentCursor(source.cursor);
        masked = source.masked;
    }

    public final void moveLeftBy(int elements) {
        // Jumps to the start of paragraph number `elements`.
        cursor.charOffset = 0;
        cursor.paragraphIndex = elements;
        cursor.itemIndex = 0;
        updatePosition(cursor.getParagraph().getPager());
    }

    public final void setEditor(TextDocument document) {
        this.document = document;
        cursor.document = document;
    }

    public final void draw(GraphicsContext graphics, short x, short y, TextFont font, String text, TextSpan span, int lineOffset) {
        int drawOffset;
        if (!visible) { return; }
        Paragraph paragraph = cursor.getParagraph();
        if (paragraph != null && !paragraph.isEmpty()) {
            Component element = cursor.getComponent();
            // With charOffset 7, a first part starting at 2 and lineOffset 3, drawOffset is 2, and
            // x moves by the width of the first two characters of text, less one.
            drawOffset = cursor.charOffset;
            if (element == span.firstPart()) {
                drawOffset -= span.startOffset;
            }
            drawOffset -= lineOffset;
            x = (short) ((x + font.substringWidth(text, drawOffset)) - 1);
        } else {
            // An empty or missing paragraph draws at x with offset 0.
            drawOffset = 0;
        }
        if (masked) {
            graphics.setColor(13360633);
            // Past the end of text, the masked caret paints nothing, though lastY and nextX still
            // update.
            if (drawOffset < text.length()) {
                char character = text.charAt(drawOffset);
                graphics.fillRect(x, y, font.charWidth(character), font.getBaseline());
                graphics.setColor(0);
                font.drawChar(graphics, character, x + 1, y);
            }
        } else {
            graphics.setColor(0);
            // Bar of height baseline - 1, with 3-pixel serifs at top and bottom.
            int separatorWidth = font.getBaseline() - 1;
            graphics.drawLine(x - 1, y, x + 1, y);
            graphics.drawLine(x - 1, y + separatorWidth, x + 1, y + separatorWidth);
            graphics.drawLine(x, y, x, y + separatorWidth);
        }
        lastY = y;
        nextX = (short) (x + 1);
    }

    public final void setOffset(int paragraphIndex, int offset) {
        Paragraph paragraph = document.getParagraph(paragraphIndex);
        int[] indexLength = null;
        int currentOffset = 0;
        int itemLength = 0;
        int elementCount = paragraph.size();
        // For component lengths 4 and 5, offset 6 stops at i = 1, since 4 + 5 > 6, giving item 1
        // at offset 2.
        for (int i = 0; i < elementCount; i++) {
            itemLength = paragraph.componentAt(i).getLength();
            if (currentOffset + itemLength > offset) {
                indexLength = new int[2];
                indexLength[0] = i;
                indexLength[1] = offset - currentOffset;
                break;
            }
            currentOffset += itemLength;
        }
        // An offset at or past the end selects the last item at its full length, so offset 9 gives
        // item 1, offset 5. An empty paragraph gives item 0, offset 0.
        if (indexLength == null) {
            indexLength = new int[2];
            indexLength[0] = Math.max(elementCount - 1, 0);
            indexLength[1] = itemLength;
        }
        setCursor(new DocumentCursor(document, paragraphIndex, indexLength[0], indexLength[1]));
    }

    public final void moveRightBy(int steps) {
        for (int i = 0; i < steps; i++) {
            moveRight();
        }
    }

    public final void moveLeftRepeat(int count) {
        for (int i = 0; i < count; i++) {
            moveLeft();
        }
    }

    public void deleteCurrent() {
        document.scrollTo(cursor);
        updatePosition(cursor.getParagraph().getPager());
    }

    /**
     * Subclasses can override this and onRight to react to left and right moves; both default to
     * updatePosition.
     */
    protected void setCursorInternal(TextPager pager) {
        updatePosition(pager);
    }

    protected void onRight(TextPager pager) {
        updatePosition(pager);
    }

    /**
     * If the caret is before the document's cursor, that cursor moves to the start of the caret's
     * current page. If the document reports the caret visible, its cursor advances one page, or
     * into the next paragraph, and on the last page of the last paragraph it stays where it is.
     * Otherwise nothing changes and there is no scroll.
     */
    private void updatePosition(TextPager pager) {
        DocumentCursor newCursor;
        if (cursor.isBefore(document.cursor)) {
            newCursor = pager.currentPage().cursorAt(document, cursor.paragraphIndex);
        } else if (document.isVisible(cursor)) {
            int index = document.cursor.paragraphIndex;
            pager = document.getParagraph(index).getPager();
            pager.attach(document.getCursor());
            if (pager.isAtEnd()) {
                if (document.isLastParagraph(index)) {
                    newCursor = document.getCursor();
                    document.setCursor(newCursor);
                    document.scrollTo(cursor);
                    return;
                }
                index++;
                pager = document.getParagraph(index).getPager();
                pager.attach(null);
            } else {
                pager.nextPage();
            }
            newCursor = pager.currentPage().cursorAt(document, index);
        } else {
            return;
        }
        document.setCursor(newCursor);
        document.scrollTo(cursor);
    }
}
