package unnamed;

import java.util.Hashtable;

/**
 * Value object holding a size, a table of entries, a version and a timestamp.
 */
public final class CacheState {
    public int size = 0;
    /**
     * The default constructor makes a fresh empty table. The four-argument constructor keeps the
     * caller's table itself.
     */
    public Hashtable entries = new Hashtable();
    public int version = 0;
    public long timestamp = Long.MAX_VALUE;

    public CacheState() {
    }

    public CacheState(int size, Hashtable entries, int version, long timestamp) {
        this.size = size;
        this.entries = entries;
        this.version = version;
        this.timestamp = timestamp;
    }
}
