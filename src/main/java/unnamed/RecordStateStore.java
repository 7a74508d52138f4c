/*
 * Base for state objects that each persist as one record in a single RMS record store shared by
 * all subclasses. A subclass supplies the record id and the byte form. loadRecord opens the store,
 * creating it and migrating an older store on first use, makes sure records 1 to 7 exist, and
 * deserializes. save writes without opening, so the store must already be open. Failures surface
 * as LocalizedException code 64.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class RecordStateStore {

    private static final byte[] EMPTY = new byte[0];
    /**
     * Shared across every instance; opened lazily by openStore and nulled by closeStore.
     */
    private static RecordStore recordStore = null;
    private static final String STORE_NAME = "state_rms_NEW";
    /**
     * Set only after a non-empty record has been deserialized.
     */
    private boolean loaded = false;

    public RecordStateStore() {
    }

    public abstract short getRecordId();

    public abstract byte[] serialize() throws IOException;

    public abstract void deserialize(byte[] array) throws IOException;

    public static void closeStore() {
        try {
            // If closing throws, the error is ignored and the reference stays set.
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (RecordStoreException e) {
        }
    }

    private synchronized static void openStore() throws RecordStoreException, IOException {
        try {
            if (recordStore != null) {
                return;
            }
            recordStore = RecordStore.openRecordStore(STORE_NAME, false);
        } catch (RecordStoreNotFoundException e) {
            recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            // migrate records of the old store, whose first two bytes hold the record id
            try {
                RecordStore store = RecordStore.openRecordStore("state_rms", false);
                RecordEnumeration recEnum = store.enumerateRecords(
                        null, null, false);
                while (recEnum.hasNextElement()) {
                    byte[] recordData = recEnum.nextRecord();
                    ByteArrayInputStream is = new ByteArrayInputStream(recordData);
                    DataInputStream dis = new DataInputStream(is);
                    short id = dis.readShort();
                    dis.close();
                    is.close();
                    ensureRecordSlots();
                    recordStore.setRecord(id + 1, recordData, 2, recordData.length - 2);
                }
                store.closeRecordStore();
                RecordStore.deleteRecordStore("state_rms");
            } catch (RecordStoreNotFoundException e1) {
            }
        } catch (RecordStoreException e) {
            String errorString = "Cannot open StateBean with name: "
                    + STORE_NAME + ". Ex: " + e.getMessage();
            throw e;
        }
    }

    public synchronized final void loadRecord(short recordId) {
        try {
            openStore();
            ensureRecordSlots();
            byte[] recData = recordStore.getRecord(recordId);

            if (recData != null && recData.length > 0) {
                deserialize(recData);
                loaded = true;
            }

        } catch (Exception e) {
            throw new LocalizedException((byte) 64);
        }
    }

    /**
     * RMS record ids start at 1; empty records are appended until the next id passes 7, e.g. a
     * next id of 4 adds records 4, 5, 6 and 7.
     */
    private static void ensureRecordSlots() throws RecordStoreException {
        int nextRID = recordStore.getNextRecordID();
        if (nextRID <= 7) {
            for (; nextRID <= 7; nextRID++) {
                recordStore.addRecord(null, 0, 0);
            }
        }
    }

    /**
     * Empties all seven records rather than deleting them, so their ids stay valid.
     */
    public synchronized static void resetRecords() {
        try {
            openStore();
            ensureRecordSlots();
            for (int i = 1; i <= 7; i++) {
                recordStore.setRecord(i, EMPTY, 0, 0);
            }
        } catch (Exception e) {
            throw new LocalizedException((byte) 64);
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public synchronized void save() {
        try {
            byte[] serialized = serialize();
            int serLength = serialized.length;
            recordStore.setRecord(
                    getRecordId(), serialized, 0, serLength);
        } catch (Exception e) {
            throw new LocalizedException((byte) 64);
        }
    }

}
