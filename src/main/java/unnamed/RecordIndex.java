/*
 * Caches a store's record IDs in sorted order and maps list positions to them. loadIds rebuilds
 * the cache whenever the record store's version differs from the one last seen: it parses each
 * record through newRecord, sorts, keeps up to maxRecords and deletes the rest. toRecordId calls
 * it before every lookup. Any failure during a rebuild deletes the whole store and rethrows.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;

/**
 * Keeps the store's record IDs ordered newest first by parsed date, then by the server's id
 * (timestamp). When maxRecords is set (-1 means no cap), records beyond the cap are deleted.
 */
public class RecordIndex extends PersistentStore {

    protected int[] ids;
    /**
     * -1 so that the first call always builds the cache.
     */
    protected int storeVersion;
    public int maxRecords;

    public RecordIndex(final String storeName) {
        super(storeName);
        this.storeVersion = -1;
        this.maxRecords = -1;
    }

    public RecordIndex(final String storeName, final int maxRecords) {
        super(storeName);
        this.storeVersion = -1;
        this.maxRecords = -1;
        this.maxRecords = maxRecords;
    }

    protected final void loadIds() throws Exception {
        try {
            final int version = this.recordStore.getVersion();
            if (version != this.storeVersion || this.ids == null) {
                // With a cap the array has exactly maxRecords slots, and those beyond the stored
                // records stay -1.
                this.ids = new int[(this.maxRecords == -1) ? this.recordStore.getNumRecords() : this.maxRecords];
                // One record object is reused to parse every stored record.
                final EmailMessage parsed = newRecord();
                super.recordCount = 0;
                for (int i = 0; i < this.ids.length; ++i) {
                    this.ids[i] = -1;
                }
                final RecordEnumeration records = this.recordStore.enumerateRecords(null, null, false);
                final int numRecords = records.numRecords();
                final long[] dates = new long[numRecords];
                final int[] ids = new int[numRecords];
                final long[] uids = new long[numRecords];
                int idIndex = 0;
                while (records.hasNextElement()) {
                    ids[idIndex] = records.nextRecordId();
                    parsed.deserialize(this.recordStore.getRecord(ids[idIndex]));
                    dates[idIndex] = parsed.date;
                    uids[idIndex] = parsed.timestamp;
                    ++idIndex;
                }
                boolean dirty = true;
                final int length = dates.length;
                // Bubble sort by date, descending, with the IDs swapped in step, so index 0 ends
                // up the newest; records of one date (whole seconds) go by timestamp, larger first.
                while (dirty) {
                    dirty = false;
                    for (int j = 0; j < length - 1; ++j) {
                        if (dates[j] < dates[j + 1] || (dates[j] == dates[j + 1] && uids[j] < uids[j + 1])) {
                            dirty = true;
                            final long tempDate = dates[j];
                            final int tempId = ids[j];
                            dates[j] = dates[j + 1];
                            ids[j] = ids[j + 1];
                            dates[j + 1] = tempDate;
                            ids[j + 1] = tempId;
                            final long tempUid = uids[j];
                            uids[j] = uids[j + 1];
                            uids[j + 1] = tempUid;
                        }
                    }
                }
                // Keeps the front of the sorted order up to the cap: 5 records with a cap of 3
                // keep the newest 3.
                while (super.recordCount < dates.length && (this.maxRecords == -1 || (this.maxRecords != -1 && super.recordCount < this.maxRecords))) {
                    this.ids[super.recordCount] = ids[super.recordCount];
                    ++super.recordCount;
                }
                // Walks the local sorted ID array and deletes every record past the kept count, 2
                // in that example. The version read before these deletions is the one saved, while
                // RMS raises the version on each change, so the next call rebuilds once more.
                for (int k = super.recordCount; k < ids.length; ++k) {
                    this.recordStore.deleteRecord(ids[k]);
                }
                this.storeVersion = version;
            }
        }
        catch (Exception ex) {
            this.deleteStore();
            throw ex;
        }
    }

    /**
     * The record type whose header gives the date to sort by.
     */
    protected EmailMessage newRecord() {
        return new EmailMessage();
    }

    protected final int toRecordId(int index) throws Exception {
        this.loadIds();
        if (this.maxRecords != -1) {
            // With a cap the index wraps: cap 50 and index 53 give slot 3. Without a cap the index
            // must be below the record count.
            index %= this.maxRecords;
        }
        return this.ids[index];
    }
}
