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
     * Returns the gunzipped bytes when the flag is set. If that fails, the raw bytes are
     * returned instead.
     */
    public final byte[] readBytes() {
        byte[] data = super.toByteArray();

        try {
            return compressed ? Compressor.compress(data) : data;
        } catch (IOException e) {
            return super.toByteArray();
        }
    }

    public final void begin(int capacity) {
        buf = new byte[capacity];
    }

    // Parses the text before the first '|' as a byte value.
    public final byte getResultCode() {
        // Parses whatever readBytes returns, which means the gunzipped form when the flag is on.
        byte[] data = readBytes();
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
