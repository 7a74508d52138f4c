package unnamed;

/**
 * Indexed store; TextDocument creates CircularList instances of it.
 */
public interface ListStore {
    Object get(int index);

    void add(Object item);

    void removeAt(int index);

    int size();

    void setSize(int size);

    Object last();

    void clear();

    void trim();

    int capacity();
}
