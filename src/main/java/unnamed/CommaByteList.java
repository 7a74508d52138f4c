package unnamed;

/**
 * Linked list node holding a key and its accumulated values
 * as a comma-delimited byte array.
 */
final class CommaByteList {
    protected int index;
    protected byte[] keyBytes;
    protected byte[] valueBytes;
    protected CommaByteList next;

    protected CommaByteList(int index, byte[] keyBytes, byte[] valueBytes, CommaByteList next) {
        this.index = index;
        this.keyBytes = keyBytes;
        this.valueBytes = valueBytes;
        this.next = next;
    }

    /**
     * Appends additional param bytes with a comma separator.
     */
    public final void append(byte[] additionalParams) {
        // The old values, then a comma, then the new values: "a" plus "bc" gives "a,bc".
        byte[] merged = new byte[additionalParams.length + valueBytes.length + 1];
        System.arraycopy(valueBytes, 0, merged, 0, valueBytes.length);
        merged[valueBytes.length] = (byte) 44; // ','
        System.arraycopy(additionalParams, 0, merged, valueBytes.length + 1, additionalParams.length);
        valueBytes = merged;
    }

    /**
     * Counts the commas in this node's values.
     */
    public final int countItems() {
        int count = 0;
        int len = valueBytes.length;
        for (int i = 0; i < len; ++i) {
            // Counts commas, not values. One value gives 0, and commas inside values are counted
            // too.
            if (valueBytes[i] == 44) count++;
        }
        return count;
    }
}
