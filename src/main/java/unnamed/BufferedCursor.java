package unnamed;

/**
 * Cursor that creates items on demand from one NameValuePair and keeps them in a CircularList of
 * fixed capacity.
 */
public final class BufferedCursor implements ListStore {
    private NameValuePair source;
    private int size;
    private CircularList buffer;

    /**
     * @param source NameValuePair object used to create the items
     * @param capacity capacity in items
     */
    public BufferedCursor(NameValuePair source, int capacity) {
        super();
        this.source = source;
        this.size = capacity;
        buffer = new CircularList(capacity);
    }

    public final Object get(int offset) {
        // Only offsets above the capacity are rejected here.
        if (offset > size) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        // Fills forward when the offset is at or past the buffer position, otherwise backward.
        if (buffer.position <= offset) {
            fillForward(offset);
        } else {
            fillBackward(offset);
        }
        Object item = buffer.get(offset);
        return item;
    }

    public final void add(Object item) {
        buffer.add(item);
    }

    public final void setIndex(int position) {
        buffer.position = position;
    }

    public final int getIndex() {
        return buffer.position;
    }

    public final void setSize(int offset) {
        buffer.position = offset;
    }

    public final Object getCurrent() {
        fillForward(buffer.position);
        return buffer.getCurrent();
    }

    public final void advance() {
        fillForward(buffer.position + 1);
        buffer.advance();
    }

    public final void trim() {
        fillBackward(buffer.position - 1);
        buffer.trim();
    }

    public final int capacity() {
        return size;
    }

    /**
     * Fills the internal buffer up to the given offset.
     * 
     * @param endOffset absolute offset toward which the iteration will be done; -1 means 0
     */
    private void fillForward(int endOffset) {
        if (endOffset == -1) {
            endOffset = 0;
        }
        fillUpTo(endOffset);
    }

    private void fillBackward(int endOffset) {
        if (endOffset < 0) {
            // Moving before offset 0 wraps to the last index, which fills the whole cursor.
            endOffset = size - 1;
        }
        fillUpTo(endOffset);
    }

    /**
     * Appends items from the buffered count up to endOffset, never past capacity - 1. Example:
     * capacity 10, 3 buffered, endOffset 5 creates items 3, 4 and 5. The short counter caps this
     * at 32767 items.
     */
    private void fillUpTo(int endOffset) {
        int availableSize = buffer.items.size();
        if (availableSize <= endOffset) {
            for (short i = (short) availableSize; i <= endOffset && i < size; i++) {
                add(new AttachmentItem(source.value + i, source.name));
            }
        }
    }
}
