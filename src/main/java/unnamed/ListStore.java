/*
 * Declares an indexed store of objects with a movable current index, a settable size, trimming and
 * a capacity.
 */
package unnamed;

public interface ListStore {
    Object get(int index);

    void add(Object item);

    void setIndex(int index);

    int getIndex();

    void setSize(int size);

    Object getCurrent();

    void advance();

    void trim();

    int capacity();
}
