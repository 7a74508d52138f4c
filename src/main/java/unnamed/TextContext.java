/*
 * Describes a text item as the layout and painting code sees it: its content, length, lines and
 * cursor, width measurement, drawing with selection and scroll marks, hit testing, line wrapping,
 * bounds, and text search with direction and case options.
 */
package unnamed;

public interface TextContext {

    String getText();

    int getLength();

    int getLineCount();

    int measureWidth(String text);

    int getCursor();

    boolean isEditable();

    abstract short drawText(OffsetGraphics page, short x, short y, Cursor cursor, TextCursor start,
                            TextCursor end, TextCursor mark, boolean italic, String text, boolean scrolling, int itemTextColor,
                            TextCursor scrollReference, int scrollOffset);

    int findOffset(short y, int x, int markerOffset);

    short measureAt(int startPos, int length);

    short[] wrapLines(short[] dimensions, HistoryCursor cursor);

    void setBounds(short width, short scrollSteps);

    int searchFrom(String query, int startPos, boolean fromEnd, boolean caseSensitive);

    void setWidth(short width);

}
