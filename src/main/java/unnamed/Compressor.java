package unnamed;

import java.io.IOException;

/**
 * Unpacks the gzip frame of a text response (CompressedStream). Anything that is not a valid gzip
 * member gives IOException, so the caller can fall back to the raw bytes. GzipInflater keeps its
 * state in statics, so one inflation runs at a time.
 */
public final class Compressor {
    public static synchronized byte[] compress(byte[] data) throws IOException {
        try {
            return GzipInflater.inflate(data);
        } catch (RuntimeException e) {
            throw new IOException("Invalid GZIP data");
        }
    }
}
