/*
 * Tracks an editing position inside a TextBuffer whose lines are split into segments, and moves it
 * by character, line, page, text search or absolute line and column. Most moves attach the current
 * line's HistoryCursor to the position, step it, write the result back with locate, then pass it
 * to onMove or onMoveDone. Both hooks end in applyPosition, which moves the buffer's caret and
 * scrolls when the position lies after or before that caret. The draw and updateScreenPosition
 * methods store a pixel location in screenX and screenY for the getters.
 */
package unnamed;

public class Cursor {

    /**
     * Line index, segment index and character offset; replaced on most moves, but setLine and the
     * moveNext/movePrev calls change it in place.
     */
    protected TextCursor position;
    protected TextBuffer buffer;
    /**
     * Used only when moveLeft wraps to the previous line, where the history offset becomes this
     * value plus one.
     */
    protected short preferredColumn;
    /**
     * Pixel coordinates written by draw and updateScreenPosition; copy and copyFrom do not carry
     * them over.
     */
    protected short screenX;
    protected short screenY;
    /**
     * When set, draw paints the character under the cursor in inverse instead of an I-beam.
     */
    boolean masked;
    /**
     * draw returns at once unless this is set; the constructor leaves it false.
     */
    boolean visible;

    public Cursor(TextBuffer owner, short column) {
        buffer = owner;
        preferredColumn = column;
        position = new TextCursor(buffer, 0, 0, 0);
        masked = false;
    }

    public Cursor copy() {
        return new Cursor(this);
    }

    /**
     * Used by copy; copyFrom builds a new TextCursor from the source's but shares its buffer, and
     * visible and the screen coordinates keep their defaults.
     */
    private Cursor(Cursor source) {
        copyFrom(source);
    }

    public String toString() {
        return position.toString();
    }

    public final void setPreferredColumn(short column) {
        preferredColumn = column;
    }

    public void moveDown() {
        TextBuffer.checkCursor(this);
        applyPosition(stepDown());
    }

    public void moveUp() {
        TextBuffer.checkCursor(this);
        applyPosition(stepUp());
    }

    /**
     * Unlike the other moves this skips checkCursor, and the history is attached to null rather
     * than to the position before locate writes it back.
     */
    public final void moveToLineStart() {
        HistoryCursor cursor = position.getLine().getHistory();
        cursor.attach(null);
        cursor.locate(position);
        applyPosition(cursor);
    }

    public final void moveLeft() {
        TextBuffer.checkCursor(this);
        HistoryCursor cursor = null;
        // Only offset 0 in segment 0 counts as the line start; anywhere else the move stays on the
        // current line.
        boolean atLineStart = position.charPos <= 0 && position.itemIndex == 0;
        if (!atLineStart) {
            cursor = position.getLine().getHistory();
            cursor.attach(position);
            // Inside a line the history offset drops by one; at offset 0 with no earlier entry,
            // the history's line index drops and the offset goes to the last segment of that run.
            if (cursor.offset > 0) {
                cursor.offset--;
            } else if (!cursor.hasPrevious()) {
                cursor.lineIndex--;
                cursor.offset = cursor.currentRun().getSegmentCount() - 1;
            }
        } else if (!position.isAtStart()) {
            position.movePrev();
            cursor = position.getLine().getHistory();
            cursor.attach(null);
            // On the previous line the offset is preferredColumn + 1, e.g. 7 for a preferred
            // column of 6.
            cursor.setOffset(preferredColumn + 1);
        }
        // cursor stays null at the very start of the buffer, so moveLeft changes nothing there.
        if (cursor != null) {
            cursor.locate(position);
            onMove(cursor);
        }
    }

    public final void moveRight() {
        TextBuffer.checkCursor(this);
        stepForward();
    }

    /**
     * Steps down up to one screen of rows, stopping early at the bottom line. The buffer's caret
     * advances only on the first counterRows steps. Example: 10 visible rows with rowOf giving 14
     * yields lineCount 4, so the caret moves 4 times while the cursor steps up to 10 times; a
     * negative lineCount never moves the caret.
     */
    public final void pageDown() {
        TextBuffer.checkCursor(this);
        int rows = this.buffer.getVisibleRows();
        int lineCount = this.buffer.rowOf(this.position, this.buffer.getEndCaret()) - rows;
        int counterRows = Math.min(rows, lineCount);
        for (int i = 0; i < rows; i++) {
            boolean isAtBottomLine = false;
            if (this.position.hasNext()) {
                HistoryCursor history = this.position.getLine().getHistory();
                history.attach(this.position);
                isAtBottomLine = history.isAtEnd();
            }

            if (isAtBottomLine) {
                break;
            }

            this.stepDown();

            if (i < counterRows) {
                this.buffer.moveCaret(nextSegmentPosition());
            }
        }
    }

    /**
     * Steps up at most one screen of rows, leaving early when the position is at its start and the
     * history still has a previous entry. After each step the caret moves to the run just reached.
     */
    public final void pageUp() {
        TextBuffer.checkCursor(this);
        int rows = this.buffer.getVisibleRows();
        for (int i = 0; i < rows; i++) {
            boolean hasPrevious = false;
            if (this.position.isAtStart()) {
                HistoryCursor history = this.position.getLine().getHistory();
                history.attach(this.position);
                hasPrevious = history.hasPrevious();
            }

            if (hasPrevious) {
                return;
            }

            HistoryCursor cursor = this.stepUp();
            TextCursor newPos = this.positionFor(cursor);
            this.buffer.moveCaret(newPos);
        }

    }

    /**
     * Takes the buffer's end-caret position and applies it through onMoveDone.
     */
    public final void resetToStart() {
        TextBuffer.checkCursor(this);
        this.position = this.buffer.getEndCaret();
        this.onMoveDone(this.position.getLine().getHistory());
    }

    public final void moveToText(String text) {
        TextBuffer.checkCursor(this);
        TextBuffer buf = this.buffer;
        int lineIndex = -1;
        int offset = -1;
        int itemIndex = -1;
        int lineCount = buf.lines.size();
        for (int i = 0; i < lineCount && offset == -1; ++i) {
            TextEditor2 line = (TextEditor2) buf.lines.elementAt(i);
            int itemI = -1;
            int itemCount = line.getSegments().size();
            for (int j = 0; j < itemCount && itemI == -1; j++) {
                if (line.getSegment(j).indexOf(text) != -1) {
                    itemI = j;
                }
            }
            itemIndex = itemI;
            int currentOffset = -1;
            TextContext segment = line.getSegment(itemIndex);
            if (segment != null) {
                currentOffset = segment.indexOf(text);
            }
            if (currentOffset == -1) {
                continue;
            }
            offset = currentOffset;
            lineIndex = i;
        }
        TextCursor position;
        if (offset == -1) {
            position = buf.getEndCaret();
        } else {
            position = new TextCursor(buf, lineIndex, itemIndex, offset);
        }
        this.position = position;
        this.onMove(this.position.getLine().getHistory());
    }

    /**
     * Wraps the argument in a new TextCursor, then runs both hooks in order, onMove before
     * onMoveDone.
     */
    public final void setPosition(TextCursor position) {
        this.position = new TextCursor(position);
        HistoryCursor cursor = this.position.getLine().getHistory();
        cursor.attach(this.position);
        this.onMove(cursor);
        this.onMoveDone(cursor);
    }

    public final void assign(Cursor other) {
        // A copy of the other cursor's TextCursor is bound to this buffer; the other keeps its own.
        TextCursor pos = new TextCursor(other.position);
        pos.buffer = buffer;
        try {
            setPosition(pos);
        } catch (Exception ex) {
            resetToStart();
        }
    }

    /**
     * True at character 0 of segment 0 on any line, not only on the first one.
     */
    public final boolean isAtOrigin() {
        if (this.position.itemIndex == 0
                && this.position.charPos == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds the line's offset for the current segment to the character offset within it.
     */
    public final int getTextOffset() {
        int textOffset = this.position.getLine().getOffsetOfLine(this.position.getSegment()) + this.position.charPos;
        return textOffset;
    }

    /**
     * Sums the widths of the segments before the current one, then adds charPos. Example: widths 4
     * and 3 with the cursor at charPos 2 of the third segment give 9. If the current segment is
     * not found in the line, every segment's width is summed.
     */
    public final int getColumnOffset() {
        TextEditor2 line = this.position.getLine();
        TextContext currentSegment = this.position.getSegment();
        int offset = 0;
        int itemCount = line.getSegments().size();
        for (int i = 0; i < itemCount; i++) {
            TextContext segment = line.getSegment(i);
            if (segment == currentSegment) {
                break;
            }
            offset += segment.getWidth();
        }
        offset += this.position.charPos;
        return offset;
    }

    public final TextEditor2 getLine() {
        return this.position.getLine();
    }

    public final int getRowIndex() {
        return this.position.lineIndex;
    }

    public final TextCursor getPosition() {
        return this.position;
    }

    public final TextContext getSegment() {
        return this.position.getSegment();
    }

    public final boolean isInSegment(TextContext segment) {
        if (segment == this.position.getSegment()) {
            return true;
        }
        return false;
    }

    /**
     * True when charPos lies in [left, right]. One step past right also counts, but only at the
     * end of the line's last segment. Example: with left 0 and right 9, charPos 10 is visible only
     * at that line end, and 11 never is.
     */
    public final boolean isVisibleIn(int left, int right) {
        if (this.position.charPos < left || this.position.charPos > right) {
            boolean lastTransition;
            TextCursor cursor = this.position;
            TextEditor2 line = cursor.getLine();
            boolean atLast = cursor.itemIndex == line.getSegments().size() - 1;
            lastTransition = atLast && cursor.getLine().getSegment(cursor.itemIndex).getLength() == cursor.charPos;
            if (!lastTransition || this.position.charPos > (right + 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies buffer, preferred column and mask into this cursor and builds a new TextCursor from
     * the source's; visible and the screen coordinates are left as they were.
     */
    public final void copyFrom(Cursor src) {
        this.buffer = src.buffer;
        this.preferredColumn = src.preferredColumn;
        this.position = new TextCursor(src.position);
        this.masked = src.masked;
    }

    /**
     * Jumps to the start of the given line without checkCursor, hooks or any caret update.
     */
    public final void setLine(int index) {
        this.position.charPos = 0;
        this.position.lineIndex = index;
        this.position.itemIndex = 0;
    }

    /**
     * Keeps the position's buffer in step with the cursor's.
     */
    public final void setBuffer(TextBuffer buffer) {
        this.buffer = buffer;
        this.position.buffer = buffer;
    }

    public final short getScreenX() {
        return this.screenX;
    }

    public final short getScreenY() {
        return this.screenY;
    }

    /**
     * Converts charPos into an index within screenLine by removing the run's start offset (when
     * the run holds the current segment) and visibleStart. x then moves by the pixel width of that
     * prefix minus one. Example: x 20 and a prefix 12 pixels wide give x 31 and screenX 32. On an
     * empty or missing line, x is left unchanged and the index stays 0.
     */
    public final void draw(OffsetGraphics graphics, short x, short y, TextRenderer renderer, String screenLine, TextRun run, int visibleStart) {
        if (!this.visible) {
            return;
        }
        int charIndex = 0;
        TextEditor2 line = this.position.getLine();
        if (line != null && !line.isEmpty()) {
            TextContext segment = this.position.getSegment();
            charIndex = this.position.charPos;
            if (segment == run.getSegment()) {
                charIndex -= run.startOffset;
            }
            charIndex -= visibleStart;
            int columns = renderer.charsWidth(screenLine, 0, charIndex);
            x = (short) (x + columns - 1);
        }
        graphics.setColor(0);
        // Masked: a filled block with the character redrawn in white, skipped when the index is
        // past the line's text. Otherwise: a vertical bar with three-pixel strokes at its top and
        // bottom.
        if (this.masked) {
            if (charIndex < screenLine.length()) {
                char c = screenLine.charAt(charIndex);
                int width = renderer.charWidth(c);
                int height = renderer.getHeight();
                graphics.fillRect(x, y, width, height);
                graphics.setColor(0xFFFFFF);
                renderer.drawChar(graphics, c, x + 1, y);
            }
        } else {
            int min = x - 1;
            int max = x + 1;
            int bottomY = y + renderer.getHeight() - 1;
            graphics.drawLine(min, y, max, y);
            graphics.drawLine(min, bottomY, max, bottomY);
            graphics.drawLine(x, y, x, bottomY);
        }
        this.screenY = y;
        this.screenX = (short) (x + 1);
    }

    /**
     * screenX is the width of the run text up to the position, minus one. screenY is the number of
     * rows from the buffer's caret to the position, minus one, times the font height. Example:
     * rowOf 3 and height 12 give screenY 24.
     */
    public void updateScreenPosition(TextRenderer renderer) {
        HistoryCursor cursor = position.getLine().getHistory();
        cursor.attach(position);
        TextRun firstRunItem = cursor.currentRun();
        int firstChar = firstRunItem.indexOf(position.getSegment(), position.charPos) - 1;
        // A position not found in the run (-1, so -2 here) falls back to the run's last segment.
        if (firstChar < -1) {
            firstChar = firstRunItem.getSegmentCount() - 1;
        }
        String prefix = firstRunItem.getText();
        int forwardShift = renderer.charsWidth(prefix, 0, firstChar + 1);
        this.screenX = (short) (forwardShift - 1);
        this.screenY = (short) ((this.buffer.rowOf(this.buffer.getCaret(), position) - 1) * renderer.getHeight());
    }

    /**
     * Walks the segments, summing their lengths until the column falls inside one. Example: with
     * lengths 5 and 4, column 7 maps to segment 1 offset 2, and column 5 to segment 1 offset 0,
     * because a boundary belongs to the next segment.
     */
    public final void moveTo(int line, int column) {
        TextEditor2 targetLine = buffer.getLine(line);
        int currentOffset = 0;
        int itemCount = targetLine.getSegments().size();
        int[] locator = null;
        int len = 0;
        for (int i = 0; i < itemCount; i++) {
            TextContext segment = targetLine.getSegment(i);
            len = segment.getLength();
            if (currentOffset + len > column) {
                locator = new int[]{i, column - currentOffset};
                break;
            }
            currentOffset += len;
        }
        if (locator == null) {
            // column lies past the end: last segment, offset is that segment's length
            int itemIndex = Math.max(itemCount - 1, 0);
            locator = new int[]{itemIndex, len};
        }
        setPosition(new TextCursor(buffer, line, locator[0], locator[1]));
    }

    /**
     * Overridable hook for a move; here it only applies the position to the buffer's caret.
     */
    protected void onMove(HistoryCursor cursor) {
        this.applyPosition(cursor);
    }

    protected void onMoveDone(HistoryCursor cursor) {
        this.applyPosition(cursor);
    }

    /**
     * Within a line, the history offset grows while it is below the run's segment count; otherwise
     * the history moves to its next line at offset 0. When neither branch sets cursor, the
     * position is left unchanged. This method reports through onMoveDone rather than onMove.
     */
    protected final void stepForward() {
        HistoryCursor cursor = null;
        TextCursor current = this.position;
        TextContext segment = current.getSegment();
        boolean endOfLine = current.charPos >= segment.getLength();
        boolean atLastSegment = current.itemIndex == current.getLine().getSegments().size() - 1;
        if (!endOfLine || !atLastSegment) {
            cursor = this.position.getLine().getHistory();
            cursor.attach(this.position);
            if (cursor.offset < cursor.currentRun().getSegmentCount()) {
                cursor.offset++;
            } else if (!cursor.isAtEnd()) {
                cursor.lineIndex++;
                cursor.offset = 0;
            }
        } else if (!this.position.hasNext()) {
            this.position.moveNext();
            cursor = this.position.getLine().getHistory();
            cursor.attach(null);
        }
        if (cursor != null) {
            cursor.locate(this.position);
            this.onMoveDone(cursor);
        }
    }

    /**
     * Builds a TextCursor from the history's current run on the cursor's current line index.
     */
    private TextCursor positionFor(HistoryCursor cursor) {
        return cursor.currentRun().toCursor(this.buffer, this.position.lineIndex);
    }

    /**
     * Starts from the buffer's caret line and advances one run, or moves to the first run of the
     * next line. On the last line at its end, it returns the caret as it is. A segment not found
     * in the line gives index -1, which is clamped to 0.
     */
    private TextCursor nextSegmentPosition() {
        TextBuffer buffer1 = this.buffer;
        int lineIndex = buffer1.lastPos.lineIndex;
        HistoryCursor historyCursor = buffer1.getLine(lineIndex).getHistory();
        historyCursor.attach(buffer1.getCaret());
        if (historyCursor.isAtEnd()) {
            if (buffer1.isLastLine(lineIndex)) {
                return buffer1.getCaret();
            }
            ++lineIndex;
            historyCursor = buffer1.getLine(lineIndex).getHistory();
            historyCursor.attach(null);
        } else {
            historyCursor.advance();
        }
        int column = buffer1.getLine(lineIndex).indexOfSegment(historyCursor.currentRun().getSegment());
        column = Math.max(column, 0);
        TextCursor next = new TextCursor(buffer1, lineIndex, column, historyCursor.currentRun().startOffset);
        return next;
    }

    /**
     * The history offset is saved before switching lines and restored on the new line, so the
     * column carries across. locate then writes the chosen spot into position before the history
     * is returned.
     */
    private HistoryCursor stepDown() {
        HistoryCursor cursor = position.getLine().getHistory();
        cursor.attach(position);
        if (cursor.isAtEnd()) {
            if (position.hasNext()) {
                buffer.hideCaret();
            } else {
                position.moveNext();
                int offset = cursor.offset;
                cursor = position.getLine().getHistory();
                cursor.attach(null);
                cursor.offset = offset;
                cursor.wrapBack();
            }
        } else {
            cursor.advance();
        }
        cursor.locate(position);
        return cursor;
    }

    /**
     * Mirrors stepDown upward, restoring the saved offset through setOffset on the previous line.
     */
    private HistoryCursor stepUp() {
        HistoryCursor cursor = position.getLine().getHistory();
        cursor.attach(position);
        if (cursor.hasPrevious()) {
            if (position.isAtStart()) {
                buffer.showCaret();
            } else {
                position.movePrev();
                int offset = cursor.offset;
                cursor = position.getLine().getHistory();
                cursor.attach(null);
                cursor.setOffset(offset);
            }
        } else if (!cursor.hasPrevious()) {
            cursor.lineIndex--;
            cursor.wrapBack();
        }
        cursor.locate(position);
        return cursor;
    }

    /**
     * When the caret is after the position, the caret moves to the position's run; when it is
     * before, the caret moves on by one segment position. In both cases the view then scrolls to
     * the position. Otherwise nothing changes.
     */
    private void applyPosition(HistoryCursor cursor) {
        TextCursor newPos;
        if (buffer.isCaretAfter(position)) {
            newPos = positionFor(cursor);
            buffer.moveCaret(newPos);
            buffer.scrollTo(position);
        } else if (buffer.isCaretBefore(position)) {
            newPos = nextSegmentPosition();
            buffer.moveCaret(newPos);
            buffer.scrollTo(position);
        }
    }

}
