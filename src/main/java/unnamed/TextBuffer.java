/*
 * Holds multi-line text as a Vector of TextEditor2 lines, one per newline-separated piece, and
 * keeps a caret that marks the top of the visible page, since drawing starts at its line and row.
 * Edits such as inserting a character, deleting, range deleting and pasting go through a Cursor.
 * Most of them take an undo snapshot with pushUndo first, then rewrite the line's text and reset
 * its display text. Painting and hit-testing both walk the lines in order and step down by each
 * line's layout runs and the renderer's line height. New lines get a renderer, size, wrap flag,
 * shared history and editable flag, taken from the buffer or from the line being split.
 */
package unnamed;

import java.util.Vector;

final class TextBuffer {
    TextRenderer renderer;
    short width;
    /**
     * Visible height in pixels. It is divided by the line height to get rows per page, and it
     * limits how far painting goes.
     */
    short height;
    protected TextEditor editor;
    boolean fixedWrap;
    /**
     * One TextEditor2 per line, in order. setText rebuilds it and the edit methods change it in
     * place.
     */
    Vector lines;
    /**
     * Top of the visible page. setCaret always stores a copy, never the caller's object.
     */
    TextCursor caret;
    /**
     * Made new on each setText and handed to every line built from that text.
     */
    ItemCursor history;
    boolean editable;
    private SelectionListener listener;
    /**
     * Ring of snapshots written by pushUndo. Each entry holds the text, the position and the
     * caret.
     */
    RingBuffer undoBuffer;

    /**
     * The settings are stored before setText runs, because setText passes width, height, wrap,
     * history and editable into every line it builds.
     */
    public TextBuffer(TextEditor textEditor, String string, TextRenderer textRenderer, short w, short h, boolean wrap, boolean editable, SelectionListener selection) {
        this.editor = textEditor;
        this.renderer = textRenderer;
        this.width = w;
        this.height = h;
        this.fixedWrap = wrap;
        this.editable = editable;
        this.listener = selection;
        this.undoBuffer = new RingBuffer();

        this.setText(string);
    }

    public final void setText(String string) {
        this.history = new RingBuffer2();
        this.lines = splitLines(this, string, this.renderer, this.width, this.height, this.fixedWrap, this.history, this.editable);
        this.setCaret(new TextCursor(this, 0, 0, 0));
    }

    public final void repaint() {
        this.editor.repaint();
    }

    public final ScreenManager2 getScreen() {
        return ((Widget)this.editor).screen;
    }

    public final void setHeight(short h) {
        if (this.height != h) {
            this.height = h;
        }
    }

    /**
     * An unchanged width does nothing. A new width reaches every line through setEditable, which
     * calls setSize on each line.
     */
    public final void setWidth(short w) {
        if (this.width != w) {
            this.width = w;
            this.setEditable(this.editable);
        }
    }

    public final boolean isEmpty() {
        return this.lines.size() == 0;
    }

    /**
     * Returns null for an index at or past the end. A negative index is not checked and goes
     * straight to elementAt, which throws.
     */
    public final TextEditor2 getLine(int index) {
        TextEditor2 line = null;
        if (index < this.lines.size()) {
            line = (TextEditor2)this.lines.elementAt(index);
        }
        return line;
    }

    /**
     * Integer division: a height of 100 with a line height of 16 gives 6 rows.
     */
    public final int getRowsPerPage() {
        return this.height / this.renderer.getLineHeight();
    }

    /**
     * True when t comes before the caret, as TextCursor.isBefore decides.
     */
    public final boolean isCaret(TextCursor t) {
        return t.isBefore(this.caret);
    }

    /**
     * Unshares the cursor's line. When the line has a style run or a suffix, its display text is
     * also rebuilt. Does nothing when the cursor has no line.
     */
    public static void normalizeLine(Cursor cursor) {
        TextEditor2 line = cursor.currentLine();
        if (line == null) return;
        if (line.styleRun != null || line.suffix != null) {
            line.unshare();
            line.setText(line.getDisplayText());
        } else {
            line.unshare();
        }
    }

    /**
     * A newline splits the line at the column. The head stays in place, the tail is inserted as
     * the next row, and the cursor moves to that row. Any other character goes into the line's
     * text, and the cursor is put back at its row and offset and then stepped forward once.
     */
    public final void insertChar(char ch, Cursor cursor, boolean unshareFirst) {
        if (!cursor.getContext().isEditable()) return;
        this.pushUndo();
        TextEditor2 line = cursor.currentLine();
        // With no line at the cursor, a new empty line is appended so there is somewhere to
        // insert.
        if (line == null) {
            line = new TextEditor2(this, "", this.renderer, this.width, this.height, this.fixedWrap, this.history, this.editable);
            this.lines.addElement(line);
        }
        if (ch == '\n') {
            // The full text is read before the head is stored, so the tail can still be cut from
            // it.
            String text = line.text.toString();
            String head = text.substring(0, cursor.getColumnOffset());
            line.text = new StringBuffer(head);
            line.setText(head);
            TextEditor2 tail = new TextEditor2(line.owner, text.substring(cursor.getColumnOffset()), line.renderer, line.width, line.height, line.masked, line.history, line.editable);
            int nextRow = cursor.getRowIndex() + 1;
            this.lines.insertElementAt(tail, nextRow);
            cursor.setRow(nextRow);
            return;
        }
        // pending is cleared before every insert. unshareFirst lets the caller unshare the line
        // before its text changes.
        line.pending = null;
        if (unshareFirst) {
            line.unshare();
        }
        // Offset, row and column are read before the text changes, so the cursor can be restored
        // and then advanced by one.
        int lineOffset = cursor.getLineOffset();
        int rowIndex = cursor.getRowIndex();
        int column = cursor.getColumnOffset();
        line.text.insert(column, TextEditor2.toInsertText(String.valueOf(ch), cursor));
        String text = null;
        // Without a suffix the display text is rebuilt directly. With one, the style run is set to
        // mode 1 and the suffix is placed just after the new character, at column + 1.
        if (line.suffix == null) {
            text = line.getDisplayText();
        } else {
            line.styleRun.setMode(1);
            StringBuffer stringBuffer = null;
            if (line.masked) {
                stringBuffer = line.getTextBuffer();
            } else {
                stringBuffer = new StringBuffer(line.text.toString());
            }
            stringBuffer.insert(column + 1, line.suffix);
            text = stringBuffer.toString();
        }
        line.setText(text);
        cursor.moveTo(rowIndex, lineOffset);
        cursor.stepForward();
    }

    public final void deleteChars(int count, Cursor cursor) {
        this.pushUndo();
        // The column is read before moving left. The range ends at the original column: column 5
        // with count 2 removes two characters from index 3. count must not exceed the column.
        int column = cursor.getColumnOffset();
        for (int index = 0; index < count; index++) {
            cursor.moveLeft();
        }
        cursor.currentLine().removeChars(column - count, count);
    }

    /**
     * Null text, empty text or a non-editable context leave the buffer unchanged. In every other
     * case the cursor ends up moved right once per character of text, newlines included.
     */
    public final void insertString(String text, Cursor cursor, boolean withUndo) {
        if (text == null) return;
        if (text.length() == 0) return;
        if (!cursor.getContext().isEditable()) return;
        // An undo snapshot is taken only when withUndo is true.
        if (withUndo) {
            this.pushUndo();
        }
        // Code 10 is the newline character. Text without one is inserted into the current line
        // only.
        boolean singleLine = text.indexOf(10) == -1;
        if (singleLine) {
            cursor.currentLine().insertText(text, cursor.getColumnOffset());
            int length = text.length();
            for (int i = 0; i < length; ++i) {
                cursor.moveRight();
            }
        } else {
            Vector pieces = splitLines(this, text, this.renderer, this.width, this.height, this.fixedWrap, this.history, this.editable);
            int size = pieces.size();
            // An empty split returns with nothing inserted, though an undo snapshot may already
            // have been taken.
            if (size <= 0) return;
            int rowIndex = cursor.getRowIndex();
            TextEditor2 firstLine = cursor.currentLine();
            String lineText = firstLine.getText();
            // The last character is dropped from both the current line's text and the first piece,
            // so only the bodies are spliced together.
            String lineBody = lineText.substring(0, lineText.length() - 1);
            String firstPieceText = ((TextEditor2)pieces.firstElement()).getText();
            String firstPiece = firstPieceText.substring(0, firstPieceText.length() - 1);
            // Cuts from the column to the end of the body, then inserts the first piece at the
            // column. Example: body "hello", column 2 and first piece "XY" give "heXY".
            firstLine.removeChars(cursor.getColumnOffset(), lineBody.length() - cursor.getColumnOffset());
            firstLine.insertText(firstPiece, cursor.getColumnOffset());
            // The remaining pieces are inserted after the current row in order. The cut-off rest
            // of the line, "llo" in the example, is appended to the last piece.
            if (size > 1) {
                for (int i = 1; i < size; ++i) {
                    this.lines.insertElementAt(pieces.elementAt(i), ++rowIndex);
                }
                TextEditor2 lastPiece = (TextEditor2)pieces.lastElement();
                // The cursor has not moved yet, so this column is still the paste point.
                String tail = lineBody.substring(cursor.getColumnOffset());
                lastPiece.unshare();
                lastPiece.text.append(tail);
                lastPiece.setText(lastPiece.getDisplayText());
            } else {
                // With a single piece, the cut-off rest of the line becomes its own new row after
                // the current one.
                TextEditor2 tailLine;
                tailLine = new TextEditor2(this, lineBody.substring(cursor.getColumnOffset()), this.renderer, this.width, this.height, this.fixedWrap, this.history, this.editable);
                this.lines.insertElementAt(tailLine, ++rowIndex);
            }
            int length = text.length();
            for (int i = 0; i < length; ++i) {
                cursor.moveRight();
            }
        }
    }

    /**
     * Backspace. In an editable context it removes the character before the column, or joins the
     * line with the previous one. In an AttachmentItem context it removes the attachment's
     * characters and the attachment. Any other context is left alone.
     */
    public final void deleteChar(Cursor cursor) {
        TextContext context = cursor.getContext();
        TextEditor2 line = cursor.currentLine();
        if (context.isEditable()) {
            if (line == null) return;
            this.pushUndo();
            int lineOffset = cursor.getLineOffset();
            int column = cursor.getColumnOffset();
            int rowIndex = cursor.getRowIndex();
            cursor.moveLeft();
            // Backspace at column 0 joins this line onto the previous one. joinOffset is read before the
            // append so the cursor lands at the join point. Row 0 has nothing to join.
            if (column == 0) {
                if (rowIndex <= 0) return;
                TextEditor2 previous = (TextEditor2)this.lines.elementAt(rowIndex - 1);
                int joinOffset = previous.getTotalLength();
                previous.appendText(line.text.toString());
                this.lines.removeElementAt(rowIndex);
                cursor.moveTo(rowIndex - 1, joinOffset);
                return;
            }
            // Example: column 3 deletes index 2, and the cursor goes to line offset minus one on
            // the same row.
            int deleteAt = column - 1;
            line.unshare();
            line.text.deleteCharAt(deleteAt);
            line.setText(line.getDisplayText());
            cursor.moveTo(rowIndex, lineOffset - 1);
            return;
        }
        // The cursor steps left once per character of the attachment text. Its characters are cut
        // from the line, a line left hidden is removed, and the editor drops the attachment by
        // index.
        if (context instanceof AttachmentItem) {
            this.pushUndo();
            AttachmentItem attachmentItem = (AttachmentItem)context;
            int currIndex = cursor.getRowIndex();
            for (int i = 0; i < attachmentItem.text.length(); ++i) {
                cursor.moveLeft();
            }
            line.removeChars(attachmentItem.startOffset, attachmentItem.length);
            if (line.isHidden()) {
                this.lines.removeElementAt(currIndex);
            }
            this.editor.removeAttachment(attachmentItem.index);
        }
    }

    /**
     * returns true if the given cursor lies outside the page that starts at the caret
     */
    public final boolean isCaretBefore(TextCursor cursor) {
        // Counts layout rows from the caret's row down, line by line, subtracting the caret line's
        // rows above the caret. Example: 6 rows per page, caret on row 1 of a 3-run line gives 2.
        // The next line has 5 runs, giving 7. A cursor on that line's row 2 gives 2+7-5 = 4, under
        // 6, so false.
        int countBeforeCaret = 0;
        int cursorLine = cursor.lineIndex;
        int rowsPerPage = this.getRowsPerPage();
        for (int k = this.caret.lineIndex; k < this.lines.size(); ++k) {
            TextEditor2 line = this.getLine(k);
            HistoryCursor layout = line.getLayoutLine();
            countBeforeCaret += layout.runs.size();
            if (k == this.caret.lineIndex) {
                countBeforeCaret -= layout.indexOf(this.caret);
            }
            if (countBeforeCaret >= rowsPerPage && k != cursorLine) return true;
            if (countBeforeCaret < rowsPerPage && k == cursorLine) return false;
            if (countBeforeCaret >= rowsPerPage && k == cursorLine) return layout.indexOf(cursor) + countBeforeCaret - layout.runs.size() >= rowsPerPage;
        }
        // A cursor on a line above the caret is never matched, so the result is true.
        return true;
    }

    /**
     * Recomputes the caret from the layout line of the given cursor.
     */
    public final void updateCaret(TextCursor t) {
        // The layout line is updated to t's position, and its locator becomes the new caret on t's
        // line.
        HistoryCursor hc = t.currentLine().getLayoutLine();
        hc.updatePosition(t);
        TextCursor newCaret = hc.getLocator().toCursor(this, t.lineIndex);
        this.setCaret(newCaret);
    }

    /**
     * The listener gets t's pixel x.
     */
    public final void setCaret(TextCursor t) {
        this.caret = new TextCursor(t);
        if (this.listener != null) {
            this.listener.setFocused(t.getPixelX());
        }
    }

    /**
     * Moves the caret to last when there is no caret yet, or when last lies off the page that
     * starts at the caret. Then returns the caret.
     */
    public final TextCursor ensureCaret(TextCursor last) {
        if (this.caret == null) {
            this.updateCaret(last);
        } else if (this.isCaretBefore(last)) {
            this.updateCaret(last);
        }
        return this.caret;
    }

    public final TextCursor copyCaret() {
        return new TextCursor(this.caret);
    }

    /**
     * An empty buffer paints only the cursor at the origin with empty text.
     */
    public final void draw(OffsetGraphics offsetGraphics, Cursor cursor, TextCursor selectionStart, TextCursor selectionEnd, boolean selected, int n) {
        if (this.isEmpty()) {
            cursor.paint(offsetGraphics, (short)0, (short)0, this.renderer, "", null, 0);
            return;
        }
        short y = (short)0;
        short max = this.height;
        TextCursor top = this.caret;
        int i = this.caret.lineIndex;
        TextCursor lineStart = new TextCursor(top);
        // y is the vertical position. Painting runs from the caret line down until the height is used
        // up. Only the caret line starts mid-line at the caret's row, and other lines start at row
        // 0.
        for (int size = this.lines.size(); i < size && y < max; ++i) {
            if (i != top.lineIndex) {
                lineStart.lineIndex = i;
                lineStart.itemIndex = 0;
                lineStart.charPos = 0;
            } else {
                lineStart = new TextCursor(top);
            }
            TextEditor2 line = (TextEditor2)this.lines.elementAt(i);
            // Only the caret line gets caretStart, so only that line starts mid-layout, and only
            // its charPos reaches paint, and only on editable lines.
            TextCursor caretStart = (i == top.lineIndex) ? top : null;
            int lineHeight = line.renderer.getLineHeight();
            String prefix = line.getFullPrefix();
            // A hidden line is still laid out if its prefix is not null and differs from the arrow
            // mark compared here. Otherwise it takes one line height and paints only the cursor,
            // when the cursor is on it.
            if (!line.isHidden() || (prefix != null && !"\u21b5".equals(prefix))) {
                HistoryCursor lineLayout = line.getLayoutLine();
                // Rows stop when the running y of the whole buffer reaches this line's height, and
                // advance is called on the layout after each row.
                int lineBottom = line.height;
                int lineIndex = caretStart == null ? 0 : lineLayout.indexOf(caretStart);
                for (int runCount = lineLayout.runs.size(); lineIndex < runCount && y < lineBottom; y += lineHeight, ++lineIndex, lineLayout.advance()) {
                    boolean lastLine = lineIndex == lineLayout.runs.size() - 1;
                    TextRun run = lineLayout.getRun(lineIndex);
                    run.paint(offsetGraphics, (short)0, y, cursor, line.editable && caretStart != null ? caretStart.charPos : 0, lineStart, selectionStart, selectionEnd, selected, line.renderer, n, lastLine, line.styleRun, prefix == null ? 0 : prefix.length());
                }
            } else {
                if (cursor.currentLine() == line) {
                    cursor.paint(offsetGraphics, (short)0, y, line.renderer, prefix == null ? "" : prefix, null, 0);
                }
                y += lineHeight;
            }
        }
    }

    /**
     * Joins each line's text and drops one final newline. 5120 is only the starting capacity.
     */
    public final String getText() {
        StringBuffer sb = new StringBuffer(5120);
        int size = this.lines.size();
        for (int i = 0; i < size; ++i) {
            sb.append(((TextEditor2)this.lines.elementAt(i)).getText());
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * The absolute value of n is subtracted as a starting offset from the running height. An empty
     * buffer returns a copy of the caret. A miss, or a point below the text, falls back to the end
     * caret.
     */
    public final TextCursor hitTest(short x, short y, int n) {
        int top = Math.abs(n);
        TextCursor hit = null;
        if (!this.isEmpty()) {
            TextCursor begin = new TextCursor(this, -1, -1, -1);
            int localHeight = -top;
            // The walk goes on while the running height is below the larger of the buffer height
            // and y.
            for (int i = 0; i < this.lines.size() && localHeight < Math.max(this.height, y); ++i) {
                TextEditor2 line = (TextEditor2)this.lines.elementAt(i);
                // The value from getPixelWidth serves as the line's vertical extent, as it also
                // does in scrollTo.
                int lineHeight = line.getPixelWidth();
                Integer localHit = null;

                if (localHeight + lineHeight > y) {
                    HistoryCursor layoutLine = line.getLayoutLine();
                    // Example: running height 0, y of 40 and line height 16 give row 2. A row past
                    // the last run is pulled back by one and kept at 0 or above.
                    int row = ((y - localHeight) / line.renderer.getLineHeight());
                    if (row >= layoutLine.runs.size()) {
                        --row;
                    }
                    row = Math.max(row, 0);
                    TextRun run = layoutLine.getRun(row);
                    TextCursor bestGuess = null;
                    // For a one-run line with the caret on this row, the caret is passed to
                    // measure as a hint.
                    if (layoutLine.runs.size() == 1) {
                        if (this.caret.lineIndex == i) {
                            if (layoutLine.indexOf(this.caret) == row) {
                                bestGuess = this.caret;
                            }
                        }
                    }
                    TextContext ctx = run.measure(x, begin, line.owner, i, bestGuess);

                    // A null context ends the walk, and the end caret is used.
                    if (ctx == null) {
                        localHit = null;
                    } else {
                        begin.itemIndex = line.measureOffset(ctx);
                        localHit = new Integer(y);
                    }
                } else {
                    // A line that ends at or above y only adds its extent to the running height.
                    localHit = new Integer(localHeight + lineHeight);
                }

                if (localHit == null) {
                    break;
                }
                localHeight = localHit.intValue();
                // An itemIndex still at -1 means nothing was hit yet, so the walk continues.
                // Otherwise this line index completes the hit.
                if (begin.itemIndex < 0) {
                    continue;
                }
                begin.lineIndex = i;
                hit = begin;
                break;
            }
        } else {
            hit = this.copyCaret();
        }
        if (hit == null) {
            hit = this.getEndCaret();
        }
        return hit;
    }

    /**
     * Scans back from the column and stops at the first character that is neither an ASCII letter
     * nor one of the listed accented letters. Example: "say hello" at column 9 gives "hello", and
     * column 0 gives "".
     */
    public static String getWordPrefix(Cursor cursor) {
        String result = null;
        boolean done = false;
        TextEditor2 line = cursor.currentLine();
        int column = cursor.getColumnOffset();
        String text = line.text.toString();
        int i = column - 1;
        while (i >= 0 && !done) {
            char c = text.charAt(i);
            done = false;
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && "áàéèíìóòúùÑ".indexOf(c) == -1) done = true;
            if (!done) --i;
        }
        if (done) {
            result = text.substring(i + 1, column);
        } else if (i == -1) {
            result = text.substring(0, column);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Acts only when the pixel x of t and of the caret differ by more than the buffer height, with
     * the difference cut to short first. It then moves the caret so that t sits about half a page
     * down.
     */
    public final void scrollTo(TextCursor t) {
        int leftPix = this.caret.getPixelX();
        int rightPix = t.getPixelX();
        int deltaX = (short)Math.abs(leftPix - rightPix);

        if (deltaX > this.height) {
            int y1 = this.height / 2;
            TextEditor2 line = t.currentLine();
            int runIndex = line.getLayoutLine().indexOf(t);
            int px = line.getRunHeight(runIndex);
            int lineIndex = t.lineIndex;
            while (y1 > px) {
                y1 -= px;
                if (lineIndex == 0) {
                    this.setCaret(new TextCursor(this, 0, 0, 0));
                    return;
                }
                line = this.getLine(--lineIndex);
                runIndex = line.getLayoutLine().runs.size() - 1;
                px = line.getPixelWidth();
            }
            // With 40 pixels left, a line height of 16 and run index 3, this gives 3-(40/16-1) = 2.
            int targetScroll = Math.max(runIndex - (y1 / line.renderer.getLineHeight() - 1), 0);
            setCaret(line.getLayoutLine().getRun(targetScroll).locate(this, lineIndex));
        }
    }

    public final boolean isLastLine(int index) {
        // Any index at or past the last index is true, so an empty buffer gives true for every index from
        // -1 up.
        if (index >= this.lines.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Lines are joined with "\n". The first and last lines are bounded by start and end, and null
     * is passed for any open side.
     */
    public final String getTextRange(TextCursor start, TextCursor end) {
        StringBuffer result = new StringBuffer();
        for (int index = start.lineIndex; index <= end.lineIndex; ++index) {
            if (index != start.lineIndex) {
                result.append("\n");
            }
            result.append(this.getLine(index).getText(index == start.lineIndex ? start : null, index == end.lineIndex ? end : null));
        }
        return result.toString();
    }

    /**
     * Walks backward from the end line, so removing the middle lines does not shift the indexes
     * still to visit. start must not come after end.
     */
    public final void deleteRange(TextCursor start, TextCursor end) {
        this.pushUndo();
        TextEditor2 endLine = end.currentLine();
        for (int index = end.lineIndex; index >= start.lineIndex; --index) {
            TextEditor2 line = this.getLine(index);
            TextCursor begin = index == start.lineIndex ? start : null;
            TextCursor last = index == end.lineIndex ? end : null;
            if (begin == null && last == null) {
                this.lines.removeElementAt(index);
            } else {
                // A column is the column of the cursor's offset plus its charPos within the run.
                int from = begin == null ? 0 : line.columnOf(begin.getOffset()) + begin.charPos;
                int to = last == null ? line.getTotalLength() : line.columnOf(last.getOffset()) + last.charPos;
                line.text.delete(from, to);
                line.setText(line.text.toString());
            }
        }
        // endLine is kept by reference because its index has changed. What is left of it is
        // appended to the start line and then removed.
        if (start.lineIndex != end.lineIndex) {
            start.currentLine().appendText(endLine.text.toString());
            this.lines.removeElement(endLine);
        }
    }

    /**
     * Orders the two cursors and counts the layout rows between them, both ends included. Example:
     * row 1 of a 3-run line down to row 0 of the next line gives 2 + 1 = 3.
     */
    public final int countChars(TextCursor start, TextCursor end) {
        TextCursor first, last;
        if (start.isBefore(end)) {
            first = start;
            last = end;
        } else {
            first = end;
            last = start;
        }
        int runs = 0;
        for (int l = first.lineIndex; l <= last.lineIndex; l++) {
            HistoryCursor hc = getLine(l).getLayoutLine();
            int min = l == first.lineIndex ? hc.indexOf(first) : 0;
            int max = l == last.lineIndex ? hc.indexOf(last) : hc.runs.size()-1;
            runs += (max - min) + 1;
        }
        return runs;
    }

    public final void hideCaret() {
        this.editor.hideCaret();
    }

    public final void showCaret() {
        this.editor.showCaret();
    }

    /**
     * Returns the character index of match within the first line that contains it, not the line
     * number. Returns -1 when no line contains it.
     */
    public final int indexOfText(String match) {
        int index = -1;
        int size = this.lines.size();
        int i = 0;
        while (i < size && index == -1) {
            index = ((TextEditor2)this.lines.elementAt(i)).text.toString().indexOf(match);
            ++i;
        }
        return index;
    }

    /**
     * Returns a cursor at the offset of the last run of the last line. It needs at least one line,
     * because with none getLine(-1) reaches elementAt.
     */
    public final TextCursor getEndCaret() {
        int lastIndex = this.lines.size() - 1;
        TextEditor2 line = this.getLine(lastIndex);
        int runIndex = line.getRuns().size() - 1;
        int charPos = line.getRun(runIndex).getOffset();
        return new TextCursor(this, lastIndex, runIndex, charPos);
    }

    /**
     * Builds one line per newline-separated token, in order, each with the given settings and
     * shared history.
     */
    private static Vector splitLines(TextBuffer context, String text, TextRenderer renderer, short w, short h, boolean wrap, ItemCursor history, boolean editable) {
        Vector result = new Vector();
        Tokenizer tk = new Tokenizer(text, '\n');
        while (tk.hasMore()) {
            TextEditor2 line = new TextEditor2(context, tk.nextToken(), renderer, w, h, wrap, history, editable);
            result.addElement(line);
        }
        return result;
    }

    /**
     * Also resizes every line to the buffer's width and height, which is how setWidth passes a new
     * width on.
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
        int size = this.lines.size();
        for (int i = 0; i < size; i++) {
            TextEditor2 line = this.getLine(i);
            line.editable = editable;
            line.setSize(this.width, this.height);
        }
    }

    // Stores text, position and caret in the next slot of the undo ring.
    private void pushUndo() {
        RingBuffer ring = this.undoBuffer;
        // The snapshot is taken before the change, so it holds the state to go back to.
        Object [] oldState = new Object[]{getText(), this.editor.context.getPosition(), this.copyCaret()};
        // writeIndex wraps to 0 at capacity, so the oldest slot is overwritten, and count stops at
        // capacity. With capacity 3, four pushes leave writeIndex 1 and count 3. setElementAt only
        // replaces, so entries must already hold capacity elements.
        if (ring.writeIndex == ring.capacity) {
            ring.writeIndex = 0;
        }
        if (ring.count < ring.capacity) {
            ring.count++;
        }
        ring.entries.setElementAt(oldState, ring.writeIndex);
        ring.writeIndex++;
    }
}
