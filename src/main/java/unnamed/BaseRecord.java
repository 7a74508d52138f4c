package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Each subclass keeps its state in one record of "state_rms_NEW", numbered by getType. Records
 * 1 to 8 are kept in existence.
 */
public abstract class BaseRecord {
    private static final byte[] EMPTY_RECORD = new byte[0];
    private RecordStore recordStore = null;
    private boolean loaded = false;

    public abstract short getType();

    public abstract byte[] serialize() throws IOException;

    public abstract void deserialize(byte[] data) throws IOException;

    private void closeStore() {
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        } catch (RecordStoreException unused) {
            this.recordStore = null;
        }
    }

    private synchronized void openStore() {
        try {
            try {
                if (this.recordStore == null) {
                    this.recordStore = RecordStore.openRecordStore("state_rms_NEW", false);
                }
            } catch (RecordStoreNotFoundException unused) {
                // When the new store does not exist yet, records are moved from the old one. Each
                // old record starts with a two-byte id and is copied without it into record id +
                // 1, so id 0 lands in record 1, and only ids 0 to 7 have a record to land in. The
                // old store is then deleted; a missing old store is ignored.
                this.recordStore = RecordStore.openRecordStore("state_rms_NEW", true);
                // Move the records of the old store, each prefixed with its id, into the new one
                try {
                    RecordStore oldStore = RecordStore.openRecordStore("state_rms", false);
                    RecordEnumeration records = oldStore.enumerateRecords(null, null, false);
                    while (records.hasNextElement()) {
                        byte[] record = records.nextRecord();
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        short recordId = dataInputStream.readShort();
                        dataInputStream.close();
                        byteArrayInputStream.close();
                        ensureRecords();
                        this.recordStore.setRecord(recordId + 1, record, 2, record.length - 2);
                    }
                    oldStore.closeRecordStore();
                    RecordStore.deleteRecordStore("state_rms");
                } catch (RecordStoreNotFoundException unused2) {
                }
            } catch (RecordStoreException e) {
                // The built message is discarded and the exception is rethrown unchanged.
                new StringBuffer("Cannot open BaseRecord with name: state_rms_NEW. Ex: ").append(e.getMessage()).toString();
                throw e;
            }
        } catch (Throwable t) {
            // Passes checked RecordStore exceptions on without a throws clause.
            throw sneakyThrow(t);
        }
    }

    public final synchronized void setType(short recordId) {
        // One lock for every instance: the emulator's store files are not written atomically.
        synchronized (BaseRecord.class) {
        try {
            openStore();
            ensureRecords();
            byte[] record = this.recordStore.getRecord(recordId);
            // An empty record means nothing has been saved yet, so loaded stays false.
            if (record != null) {
                if (record.length > 0) {
                    deserialize(record);
                    this.loaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CodedException((byte) 64);
        } finally {
            closeStore();
        }
        }
    }

    private void ensureRecords() throws RecordStoreException {
        int nextRecordID = this.recordStore.getNextRecordID();
        // Record ids start at 1. Adding empty records until the next id is 9 makes ids 1 to 8
        // exist, so a new store gets 8 records.
        if (nextRecordID <= 8) {
            for (int i = nextRecordID; i <= 8; i++) {
                this.recordStore.addRecord(EMPTY_RECORD, 0, 0);
            }
        }
    }

    public static synchronized void clearAll() {
        RecordStore recordStore = null;
        try {
            // setRecord needs ids 1 to 8 to exist already. Any failure becomes CodedException 64.
            // Close errors are swallowed, including those from a null store after a failed open.
            recordStore = RecordStore.openRecordStore("state_rms_NEW", true);
            for (short s = (short) 1; s <= 8; s = (short) (s + 1)) {
                recordStore.setRecord(s, EMPTY_RECORD, 0, 0);
            }
        } catch (Exception e) {
            throw new CodedException((byte) 64);
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception unused) {
            }
        }
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public synchronized void save() {
        synchronized (BaseRecord.class) {
        try {
            // Serialised before the store opens, so a serialize failure leaves the store closed. The
            // record getType names must already exist.
            byte[] data = serialize();
            openStore();
            this.recordStore.setRecord(getType(), data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CodedException((byte) 64);
        } finally {
            closeStore();
        }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
