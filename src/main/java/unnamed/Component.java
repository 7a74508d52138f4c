/*
 * Declares the operations a piece of document text offers: reading or writing its text into a
 * StringBuffer, editing by split, insert, append and cut, searching and regex matching into a
 * DocumentCursor, drawing, width and layout measurement, and registering or saving itself in a
 * Hashtable. It is an interface only, so every behaviour comes from the classes that implement it.
 */
package unnamed;

import java.util.Hashtable;

public interface Component {
    String getText();
    
    void writeRange(StringBuffer buffer, int start, int end);
    
    void writeTo(StringBuffer buffer);
    
    int getLength();
    
    int indexOf(String substring, int startIndex, boolean forward, boolean wholeWords);
    
    Component split(int index);
    
    void insert(String text, int index);
    
    void append(Component next);
    
    int cut(int start, int end);
    
    /**
     * The case-sensitivity setting is passed as a String, not as a boolean.
     */
    boolean search(String substring, String caseSensitive, DocumentCursor result);
    
    boolean matches(String regex, String caseSensitive, DocumentCursor result);
    
    void reset();
    
    void commit();
    
    Component copy();
    
    boolean isEmpty();
    
    int getOffset(int index);
    
    String getWordBefore(int index);
    
    void setWrapWidth(short width);
    
    short draw(GraphicsContext gc, short x, short y, Metrics metrics, DocumentCursor cursor, DocumentCursor start, DocumentCursor end, boolean moveCursor, String selectionColor, boolean highlight, int fontColor, int bgColor);
    
    int offsetAt(short x, int start, int end);
    
    short getWidth(int start, int end);
    
    short[] layout(short[] rows, TextPager pager);
    
    int getIconWidth(boolean withIcon);
    
    void select(short x, short y);
    
    boolean canMerge(Component other);
    
    boolean isVisible();
    
    void setFont(TextFont font);
    
    void register(Hashtable entryStore);
    
    void saveState(Hashtable entryStore);
    
    void setCursor(int index);
    
    void refresh();
}
