package unnamed;

/**
 * Common interface for an iterator of items that supports jumping to offsets.
 * 
 */
public interface ItemCursor {
    /**
     * Gets an item by an absolute offset. Does not change the cursor position.
     * 
     * @param offset offset to fetch item from
     * @return item at the specified offset
     */
    public Object get(int offset);

    /**
     * Puts an object into an internal buffer
     * 
     * @param object object to be buffered
     */
    public void put(Object object);

    /**
     * Sets the internal cursor position.
     */
    public void setPosition(int position);

    /**
     * Returns the internal cursor position.
     */
    public int getPosition();

    /**
     * Moves the internal cursor to the given offset.
     */
    public void seekTo(int offset);

    /**
     * Returns current item.
     * 
     * @see #next()
     * @see #previous()
     */
    public Object current();

    /**
     * Advances to next item.
     */
    public void next();

    /**
     * Goes to previous item.
     * 
     * @see #next()
     */
    public void previous();

    /**
     * @return capacity in items
     */
    public int getCapacity();
}
