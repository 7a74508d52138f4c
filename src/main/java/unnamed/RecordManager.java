/*
 * Stores and reads Record objects in a named MIDP record store. Every public operation opens the
 * store, works on it and closes it in a finally block, so the store field holds a handle only
 * while a call is in progress. Records are written with toBytes and read back by creating the
 * requested class through its no-arg constructor and calling load. Most failures surface as a
 * LocalizedException with code 64, while insert reports a full store as -2 instead.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Generic persistent record manager.
 */
public final class RecordManager {

    String storeName;
    /**
     * Each operation reassigns this, and closeStore closes whatever handle it holds last.
     */
    RecordStore store = null;
    /**
     * Byte limit for the whole store, or -1 for no limit. It is set only when the store opens.
     */
    private int maxSize;

    public RecordManager(final String storeName) {
        this(storeName, -1);
    }

    public RecordManager(final String storeName, int maxSize) {
        this.storeName = storeName;

        try {
            // Opening with create set to true makes sure the store exists, and the finally block
            // closes it again straight away.
            store = RecordStore.openRecordStore(this.storeName, true);
            this.maxSize = maxSize;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            // When opening fails the store is deleted before the exception is thrown.
            deleteStore();
            throw new LocalizedException((byte) 64, "Error in selectFirst");
        } finally {
            if (store != null) {
                closeStore();
            }
        }
    }

    /**
     * Returns null for an unknown id, because InvalidRecordIDException is swallowed. Any other
     * failure throws.
     */
    public final Record select(int id, Class type) {
        Record row = null;

        try {
            store = RecordStore.openRecordStore(this.storeName, true);
            return decode(store.getRecord(id), type);
        } catch (InvalidRecordIDException irie) {
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LocalizedException((byte) 64, "Error in selectByRecordId");
        } finally {
            closeStore();
        }

        return row;
    }

    public final Vector selectAll(Class type) {
        Vector results = new Vector();

        try {
            store = RecordStore.openRecordStore(storeName, true);
            // With no comparator the enumeration order is not defined by MIDP, so the results need
            // not follow insertion order.
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                results.addElement(decode(re.nextRecord(), type));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LocalizedException((byte) 64, "Error in selectAll");
        } finally {
            closeStore();
        }

        return results;
    }

    /**
     * Returns 0 when the record was added, -2 when the limit or the store is full, and -1 on any
     * other error, which is only printed.
     */
    private int insert(RecordStore store, Record data) {
        int result = -1;

        try {
            // Example: with 1000 bytes used, 9000 available and maxSize 4000, the limit is 4000. A
            // 3000-byte record reaches 4000 and is refused with -2.
            int maxSizeAvail = Math.min(store.getSize() + store.getSizeAvailable(), maxSize);
            // The id the record is about to receive is passed in so that toBytes can embed it.
            final byte[] out = data.toBytes(store.getNextRecordID());
            // When maxSize is -1 the size check is skipped and only RecordStoreFullException can
            // report a full store.
            if (maxSize != -1 && store.getSize() + out.length >= maxSizeAvail) {
                result = -2;
            } else {
                store.addRecord(out, 0, out.length);
                result = 0;
            }
        } catch (RecordStoreFullException ex) {
            result = -2;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public final int insert(Record row) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Returns the inner code. The exception below is reached only when opening the store
            // fails.
            return insert(store, row);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }

        throw new LocalizedException((byte) 64, "Error in insert");
    }

    /**
     * Inserts every row through one open store but returns only the code of the last row, so an
     * earlier -2 is lost. An empty vector gives -1.
     */
    public final int insertAll(Vector rows) {
        int count = -1;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            int limit = rows.size();
            for (int i = 0; i < limit; i++) {
                count = insert(store, (Record) rows.elementAt(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LocalizedException((byte) 64, "Error in addAll");
        } finally {
            closeStore();
        }

        return count;
    }

    public final int deleteStore() {
        try {
            // A failure, for example when the store does not exist, becomes a LocalizedException.
            // Success returns 0.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LocalizedException((byte) 64, "Error in deleteRecordStore");
        }

        return 0;
    }

    /**
     * MIDP counts opens, so each open in this class is paired with one close. Errors while closing
     * are ignored.
     */
    public final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private static Record decode(byte[] raw, Class type)
            throws IOException, IllegalAccessException, InstantiationException {
        // The type must be a Record class with an accessible no-arg constructor, as
        // StringRecord.TYPE provides.
        Record cursor = (Record) type.newInstance();
        cursor.load(raw);
        return cursor;
    }
}
