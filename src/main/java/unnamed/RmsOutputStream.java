package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Writes go into two 32768-byte buffers used in turn: a full buffer is handed to a RecordWriter on
 * the WorkerThread while the other one fills.
 */
public final class RmsOutputStream extends OutputStream {

    RecordStore recordStore = null;

    String storeName;

    byte[][] buffers;

    private static final int BUFFER_SIZE = 32768;

    private int bufferPos = 0;

    private byte bufferIndex = 0;

    /**
     * Counts bytes accepted into the buffers, not bytes already stored in the record store.
     */
    public long bytesWritten = 0;

    boolean hasError = false;

    private boolean closed = false;
    /**
     * One permit. flushBuffer takes it and does not release it, so a second flush waits until the
     * permit is given back, and the buffer a writer still holds is never refilled.
     */
    Semaphore lock = new Semaphore(1);

    /**
     * The constructor
     * 
     * @param storeName
     *            name of the store
     */
    public RmsOutputStream(String storeName) {
        // two buffers, filled alternately
        buffers = new byte[2][BUFFER_SIZE];
        this.storeName = storeName;
        try {
            // The old store is deleted first so the stream always starts on an empty store. A
            // missing store is not an error.
            try {
                // if the store already exists, delete it.
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreNotFoundException e) {
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            // Any failure to delete or open the store is reported as code 64.
            throw new CodedException((byte) 64);
        }
    }

    /**
     * Writes a single byte based on the specified int value.
     * 
     * @param b
     *            the byte value to be written
     * @throws IOException
     *             if there is already an error in the stream or it is closed
     */
    public final synchronized void write(int b) throws IOException {

        if (hasError) {
            throw new IOException("Rms error in Stream");
        }
        if (closed) {
            throw new IOException("Stream closed");
        }
        buffers[bufferIndex][bufferPos] = (byte) b;
        ++bufferPos;
        ++bytesWritten;

        // Flushing exactly when the buffer is full keeps bufferPos within the array.
        if (bufferPos == BUFFER_SIZE) {
            flushBuffer();
        }
    }

    /**
     * Writes data to the buffers, in particular:
     * 
     * <br>
     * Fills the current buffer; once it is full it is handed over to be
     * written to the RMS and the other buffer is filled.
     */
    public final synchronized void write(byte[] array, int start, int len) throws IOException {

        // If a rms write error or the stream is closed
        if (hasError) {
            throw new IOException("Rms error in Stream");
        }
        if (closed) {
            throw new IOException("Stream closed");
        }

        // With len zero or negative the loop is skipped and nothing is written.
        while (len > 0) {

            // copy as much as fits in the current buffer
            int n = Math.min(len, BUFFER_SIZE - bufferPos);
            System.arraycopy(array, start, buffers[bufferIndex], bufferPos, n);
            start += n;
            len -= n;
            bufferPos += n;
            bytesWritten += n;

            if (bufferPos == BUFFER_SIZE) {
                flushBuffer();
            }

        }
    }

    /**
     * Writes an entire array. Simply calls the other write method.
     * 
     * @param b
     *            the array
     * @throws IOException
     *             if an I/O error occur
     */
    public final synchronized void write(byte[] b) throws IOException {

        write(b, 0, b.length);
    }

    /**
     * Save the last segment to the RMS.<br>
     * The writer does this work, and we wait until it has completed
     * before closing the store.
     */
    public final synchronized void close() {

        if (closed)
            return;

        // check if the buffer has some more data in it (less than 32KB) and
        // write it, then close the stream
        if (bufferPos > 0) {
            // A partly filled buffer, for example 100 bytes, is handed off before closing. Only
            // bufferPos bytes of it count.
            flushBuffer();
        }
        closed = true;

        try {

            // Waits for the last pending writer before the store is closed.
            lock.acquire();
            recordStore.closeRecordStore();
            // delete the buffers
            buffers = null;

        } catch (Exception re) {

            re.printStackTrace();
            hasError = true;

        } finally {

            lock.release();
        }
        if (hasError) {
            throw new RuntimeException("Rms error in Stream");
        }
    }

    /**
     * Closes the stream and deletes the record store.
     */
    public final synchronized void deleteStore() {

        // Deleting always closes first. Failures to delete are ignored.
        try {
            close();
        } catch (RuntimeException e) {
        }

        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /**
     * Hands the current buffer to a background writer and switches to the
     * other buffer.
     */
    private void flushBuffer() {

        lock.acquire();
        WorkerThread.acquire().post(new RecordWriter(this, bufferIndex, bufferPos));
        bufferPos = 0;
        // Toggles between buffer 0 and buffer 1.
        bufferIndex = (byte) (++bufferIndex % 2);

    }
}
