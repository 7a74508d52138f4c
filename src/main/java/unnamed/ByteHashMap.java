/*
 * Maps byte-array keys to byte-array values in a fixed table of 1013 chained buckets. find hashes
 * the key, stores the bucket index and full hash in a two-slot array, and walks that bucket
 * comparing hash and then bytes. Both put methods reuse that array to push a new entry onto the
 * head of the bucket; the second put appends to an existing entry instead of replacing its value.
 */
package unnamed;

public final class ByteHashMap {
    /**
     * The table never grows; chains just lengthen as keys are added.
     */
    private CommaList[] buckets = new CommaList[1013];
    private int size;

    public final byte[] get(byte[] key) {
        CommaList e = find(key, new int[2]);
        return e == null ? null : e.bytes;
    }

    public final void put(byte[] key, byte[] bytes) {
        final int[] slotInfo = new int[2];
        final CommaList entry = find(key, slotInfo);
        if (entry == null) {
            buckets[slotInfo[0]] = new CommaList(slotInfo[1], key, bytes, buckets[slotInfo[0]]);
            // Counts distinct keys only; an existing key takes the else branch and is not counted
            // again.
            size++;
        }
        else entry.bytes = bytes;
    }

    public final void put(byte[] key, byte[] item, int value) {
        final int[] slotInfo = new int[2];
        final CommaList entry = find(key, slotInfo);
        if (entry == null) {
            buckets[slotInfo[0]] = new CommaList(slotInfo[1], key, item, buckets[slotInfo[0]]);
            size++;
        }
        else if (value - 1 > entry.count()) {
            entry.append(item);
        }
    }

    private CommaList find(byte[] key, int[] slotInfo) {
        int hash = 17;
        boolean found = false;

        // Simple hash function

        for (int index = 0; index < key.length; ++index) {
            // Bytes are signed, so 0xFF adds -1. Example: key {1,2} gives 17*37+1 = 630, then
            // 630*37+2 = 23312.
            hash = (hash * 37) + key[index];
        }
        // Masking clears the sign bit so the index is non-negative: 23312 % 1013 = 13.
        slotInfo[0] = (hash & 2147483647) % buckets.length;
        slotInfo[1] = hash;

        CommaList entry = this.buckets[slotInfo[0]];
        while ((entry) != null && !found) {
            // Cheap hash check first; bytes are compared only for equal hashes and equal lengths.
            if (entry.hash == hash) {
                boolean equal = false;
                byte[] entryKey = entry.name;
                if (entryKey.length == key.length) {
                    equal = true;
                    for (int index = 0; index < entryKey.length && equal; ++index) {
                        if (entryKey[index] != key[index]) {
                            equal = false;
                        }
                    }
                }
                found = equal;
            }
            // advance to the next entry in the bucket
            if (!found) {
                entry = entry.next;
            }
        }
        return found ? entry : null;
    }
}
