/*
 * Maps Integer keys to int arrays, keeping at most capacity entries (50 by default) and dropping
 * the entry with the earliest creation time when a put finds it full.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

final class TimestampCache {
    int capacity = 50;
    Hashtable entries = new Hashtable(50);

    public TimestampCache() {}

    final boolean containsKey(Integer key) {
        return entries.containsKey(key);
    }

    /**
     * The key must be present, as the lookup result is dereferenced; check containsKey first.
     */
    final int[] get(Integer key) {
        return ((CacheEntry) entries.get(key)).data;
    }

    /**
     * A full cache first drops its oldest entry.
     */
    final void put(Integer key, int[] data) {
        if (entries.size() >= capacity) {
            evictOldest();
        }
        entries.put(key, new CacheEntry(data));
    }

    /**
     * Scans every entry; the strict comparison keeps the first of equally old entries in
     * enumeration order, and an empty table removes nothing.
     */
    final void evictOldest() {
        Enumeration keys = entries.keys();
        CacheEntry oldest = null;
        Integer oldestKey = null;

        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            CacheEntry entry = (CacheEntry) entries.get(key);
            if (oldest == null || oldest.timestamp > entry.timestamp) {
                oldest = entry;
                oldestKey = key;
            }
        }

        if (oldestKey != null) {
            entries.remove(oldestKey);
        }
    }
}
