/*
 * Pairs a cached int array with its creation time in milliseconds.
 */
package unnamed;

final class CacheEntry {
    int[] data;
    long timestamp;

    public CacheEntry(int[] data) {
        this.data = data;
        this.timestamp = System.currentTimeMillis();
    }
}
