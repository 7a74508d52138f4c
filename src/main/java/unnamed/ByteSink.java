package unnamed;

import java.io.IOException;

/**
 * Byte output. Only write declares IOException.
 */
public interface ByteSink {
    public void write(byte[] bytes, int offset, int length) throws IOException;
    public void writeByte(int number);
    public byte[] toByteArray();
    public byte lastByte();
    public void reset();
}
