/*
 * Answers every TextContext query as if the line were empty: zero for lengths, counts, cursor,
 * index and measured width, empty text, -1 from both searches and false from isLast, while the
 * setters do nothing.
 */
package unnamed;

// Null object for TextContext -- returned for out-of-range line indices.
final class EmptyElement implements TextContext {
    public EmptyElement() {
    }

    public final void setWidth(short newWidth) {
    }

    public final int getLength() {
        return 0;
    }

    public final int getLineCount() {
        return 0;
    }

    public final String getText() {
        return "";
    }

    public final boolean isLast() {
        return false;
    }

    public final short layout(OffsetGraphics context, short startX, short startY, Cursor cursor, TextCursor startCursor, TextCursor endCursor, TextCursor selectionEnd, boolean selected, String searchTerm, boolean inverted, int selectionStart, TextCursor searchCursor, int searchOffset) {
        return 0;
    }

    /**
     * Hands back the same array it was given, so a caller threading metrics through several lines
     * keeps its running values unchanged.
     */
    public final short[] measure(short[] startPos, HistoryCursor cursor) {
        return startPos;
    }

    public final int indexOf(String target) {
        return -1;
    }

    public final void setSize(short width, short height) {
    }

    public final int findIndex(String searchTerm, int startLine, boolean searchAll, boolean ignoreCase) {
        return -1;
    }

    public final int getIndexAt(short pixelX, int startCharPos, int charCount) {
        return 0;
    }

    public final short measureAt(int startCharPos, int charCount) {
        return 0;
    }

    public final int getCursor() {
        return 0;
    }
}
