/*
 * Orders raw records by the int key at their start, largest first: a higher key returns -1
 * (precedes), a lower one 1, and an unreadable record compares equal.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

final class RecordIdComparator implements RecordComparator {
    public RecordIdComparator() {
    }

    public final int compare( byte[] first, byte[] second) {
        int firstKey;
        int secondKey;
        try {
            firstKey = SortableRecord.keyOf(first);
            secondKey = SortableRecord.keyOf(second);
            if(firstKey > secondKey) {
                return -1;
            }
        }
        catch(Exception ex) {
            return 0;
        }
        return firstKey < secondKey ? 1 : 0;
    }
}
