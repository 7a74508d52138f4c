package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class CompressedStream extends ByteArrayOutputStream implements ByteSink {
    private boolean compressed;

    public CompressedStream(boolean compress) {
        compressed = compress;
    }

    public final synchronized byte[] toByteArray() {
        return super.toByteArray();
    }

    /**
     * Returns compressed bytes when the flag is set. If compression fails, the raw bytes are
     * returned instead.
     */
    public final byte[] getData() {
        byte[] data = super.toByteArray();

        try {
            return compressed ? Compressor.compress(data) : data;
        } catch (IOException e) {
            return super.toByteArray();
        }
    }

    public final void setCapacity(int capacity) {
        buf = new byte[capacity];
    }

    // Parses the text before the first '|' as a byte value.
    public final byte readByte() {
        // Parses whatever getData returns, which means the compressed form when compression is on.
        byte[] data = getData();
        StringBuffer digits = new StringBuffer();
        int length = data.length;
        boolean found = false;

        for (int i = 0; i < length && !found; ++i) {
            char c;
            if ((found = '|' == (c = (char) data[i]))) {
                continue;
            }
            digits.append(c);
        }
        // Without a '|', the whole content is parsed. Non-numeric text or a value outside
        // -128..127 throws NumberFormatException.
        return Byte.parseByte(digits.toString());
    }
}
