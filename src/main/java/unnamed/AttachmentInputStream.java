/*
 * Serves the records of one record store as a single byte stream, read in id order from 1 up to
 * the last id that existed when the store was opened. Each read calls fill, which steps to the
 * next record once the current one is used up. After the last record, or after close, reads return
 * -1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Reads back, record after record in id order, the bytes an RmsOutputStream wrote to a store.
 */
public final class AttachmentInputStream extends InputStream {
    private RecordStore recordStore;
    private int nextId = 1;
    private int lastId;
    private byte[] record = new byte[0];
    private int recordPos = 0;

    public AttachmentInputStream(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            // The last id is fixed here, so records added after opening are not read.
            lastId = recordStore.getNextRecordID() - 1;
        } catch (Exception e) {
            throw new CodedException((byte) 64);
        }
    }

    public final int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        // Masking maps a negative byte into 0 to 255, so a stored byte -1 comes back as 255 and
        // only the end of the stream gives -1.
        return record[recordPos++] & 0xff;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // A call returns at most what is left of the current record, so a 10-byte request with 4
        // bytes left returns 4.
        int n = Math.min(len, record.length - recordPos);
        System.arraycopy(record, recordPos, b, off, n);
        recordPos += n;
        return n;
    }

    /**
     * Moves to the next record once the current one is used up; false at the end of the store.
     */
    private boolean fill() throws IOException {
        // A loop rather than an if, so empty records, and null ones turned into empty arrays, are
        // skipped.
        while (recordPos >= record.length) {
            if (recordStore == null || nextId > lastId) {
                return false;
            }
            try {
                record = recordStore.getRecord(nextId++);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
            if (record == null) {
                record = new byte[0];
            }
            recordPos = 0;
        }
        return true;
    }

    public final void close() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Nulling the store makes fill report the end, so reads after close return -1.
        recordStore = null;
    }
}
