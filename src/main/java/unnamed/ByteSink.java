package unnamed;

import java.io.IOException;

/**
 * Byte output for a response (the transports' MailboxRef). Only write declares IOException.
 */
public interface ByteSink {
    public void write(byte[] bytes, int offset, int length) throws IOException;
    public void begin(int length);
    public byte[] toByteArray();
    public byte getResultCode();
    public void reset();
}
