/*
 * Cursor that keeps the buffer's caret tied to its own offset and column width. When a move begins
 * the caret is pulled up to the offset. When it ends, the caret is advanced until the text shown
 * between offset and caret is narrower than the column minus 5 pixels. paint then shifts the drawn
 * position so it lines up with the caret inside the current line.
 */
package unnamed;

final class RowCursor extends Cursor {

    public RowCursor(TextBuffer owner, short x) {
        super(owner, x);
    }

    public final Cursor duplicate() {
        RowCursor res = new RowCursor(buffer, column);
        // The constructor sets only buffer and column, and copyFrom brings over the remaining
        // cursor state.
        res.copyFrom(this);
        return res;
    }

    public final void showCaret() {
        buffer.showCaret();
    }

    public final void hideCaret() {
        buffer.hideCaret();
    }

    protected final void onMoveBegin(RecordCursorState state) {
        // The caret is moved only forward to the offset, never back.
        if (buffer.isCaretBefore(offset)) {
            buffer.setCaret(offset);
        }
    }

    protected final void onMoveDone(RecordCursorState state) {
        TextEditor2 line = buffer.getOffsetOfLine(0);
        TextCursor cursor = buffer.getCaret();

        while (true) {
            TextCursor start = offset, end = cursor;
            TextEditor2 editor = line;
            String line1 = editor.getDisplayText(end, start);
            // Example: with column 100 the text must measure under 95 pixels to stop the loop.
            boolean fits = editor.font.stringWidth(line1) <
                    (column - 5);

            if (fits) {
                break;
            } else {
                cursor = buffer.getCaret();
                ItemSource marker = cursor.getEndCaret();

                // The caret moves one character within the current item, or to the start of the
                // next item when the item is used up.
                if (marker.getLength() > cursor.charPos + 1) {
                    cursor.charPos++;
                } else if (line.getLines().size() > cursor.itemIndex + 1) {
                    cursor.itemIndex++;
                    cursor.charPos = 0;
                }

                buffer.setCaret(cursor);
            }
        }
    }

    public final void paint(TextFont font) {
        super.paint(font);
        // Align with the caret position in the current line
        TextCursor start = buffer.getCaret();
        TextRun line = start.getCursor().getView().getTextRun();
        String chunk = line.lastPart();
        ItemSource cursor = start.getEndCaret();
        int offset = line.getWidth(cursor, start.charPos);
        // Moves left by the width of the first offset characters of the line's last part, then
        // right by the renderer baseline.
        screenX = (short) (screenX - font.substringWidth(chunk, 0, offset)
                + buffer.textRenderer.baseline);
        // The vertical position ignores super.paint and sits 2 pixels above the renderer's text
        // offset.
        screenY = (short) (buffer.textRenderer.getTextOffsetY()
                - 2);
    }
}
