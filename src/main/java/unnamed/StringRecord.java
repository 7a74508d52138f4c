/*
 * Record holding one string, stored as the record id followed by the text. RecordManager writes it
 * with toBytes and rebuilds it with load through the TYPE class and the no-arg constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Simple string data structure.
 */
public final class StringRecord implements Record {

    public final static Class TYPE = new StringRecord(null).getClass();
    /**
     * The text.
     */
    public String value;

    public StringRecord() {
    }

    public StringRecord(String value) {
        this.value = value;
    }

    public boolean equals(Object obj) {
        if (obj instanceof StringRecord) {
            String other = ((StringRecord) obj).value;
            // Compares by value, so two records are equal when both values are null.
            return value == null ? other == null : value.equals(other);
        }

        return false;
    }

    public int hashCode() {
        int delta = value != null ? value.hashCode() : 0;
        // Adds a fixed 679 to the value's hash, which keeps equal records at equal hashes.
        return 473 + delta + 206;
    }

    public byte[] toBytes(int nextId) throws IOException {
        // value must be non-null. The size fits 4 id bytes, a 2-byte length and one byte per ASCII
        // character.
        ByteArrayOutputStream os = new ByteArrayOutputStream(value.length() + 6);
        DataOutputStream dataOut = new DataOutputStream(os);
        dataOut.writeInt(nextId);
        // Example: id 7 and "ab" give 00 00 00 07 00 02 61 62, which is 8 bytes.
        dataOut.writeUTF(value);

        byte[] out = os.toByteArray();
        dataOut.close();
        os.close();

        return out;
    }

    public void load(byte[] in) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(in);
        DataInputStream dataIn = new DataInputStream(is);
        // Skips the stored id, which is not kept in the object.
        dataIn.readInt();
        value = dataIn.readUTF();
        dataIn.close();
        is.close();
    }
}
