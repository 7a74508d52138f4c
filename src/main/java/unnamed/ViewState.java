/*
 * Holds a list view's saved position: an index, a Hashtable of values, an item count and a
 * timestamp. The no-argument form starts at zero counts, an empty table and Long.MAX_VALUE.
 */
package unnamed;

import java.util.Hashtable;

public final class ViewState {
    public int index = 0;
    public Hashtable values = new Hashtable();
    public int count = 0;
    public long timestamp = Long.MAX_VALUE;

    public ViewState() {
    }

    public ViewState(int index, Hashtable values, int count,
                     long timestamp) {
        this.index = index;
        this.values = values;
        this.count = count;
        this.timestamp = timestamp;
    }
}
