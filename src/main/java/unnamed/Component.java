package unnamed;

import java.util.Hashtable;

/**
 * Node of a text document tree: parent and child links, text access and search, layout into rows,
 * and state save and restore through a Hashtable.
 */
public interface Component {
    String getTitle();
    
    void appendRange(StringBuffer buffer, int start, int length);
    
    void appendTo(StringBuffer buffer);
    
    int getPreferredWidth();
    
    int findText(String substring, int startIndex, boolean forward, boolean useRegex);
    
    Component getChild(int index);
    
    void insertText(String text, int index);
    
    void addChild(Component child);
    
    int computeSize(int width, int height);
    
    boolean matchesForward(String substring, String caseSensitive, DocumentCursor result);
    
    boolean matches(String regex, String caseSensitive, DocumentCursor result);
    
    void reset();
    
    void close();
    
    Component getParent();
    
    boolean isEmpty();
    
    int getLineStart(int index);
    
    String getLine(int index);
    
    void setWidth(short width);
    
    /**
     * Search results and selection are passed as DocumentCursor objects.
     */
    short layoutText(GraphicsContext gc, short x, short y, Metrics metrics, DocumentCursor cursor, DocumentCursor start, DocumentCursor end, boolean moveCursor, String selectionColor, boolean highlight, int fontColor, int bgColor);
    
    int getOffset(short x, int y, int lineWidth);
    
    short getSize(int minHeight, int maxHeight);
    
    short[] layoutRows(short[] rows, TextPager pager);
    
    int computeHeight(boolean isOptional);
    
    void setPosition(short x, short y);
    
    boolean contains(Component other);
    
    boolean isVisible();
    
    void setFont(TextFont font);
    
    void loadState(Hashtable entryStore);
    
    void saveState(Hashtable entryStore);
    
    void scrollTo(int index);
    
    void refresh();
}
