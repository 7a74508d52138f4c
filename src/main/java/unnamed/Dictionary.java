/*
 * A record of type 5 holding a name and a table of string rows. deserialize replaces both from a
 * byte array, and serialize writes them back in the same order: a modified-UTF name, a 4-byte row
 * count, then four modified-UTF strings per row. A round trip keeps the name and the first four
 * fields of each row.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Dictionary extends BaseRecord {
    String name;
    String[][] entries;

    public Dictionary() {
        name = "";
        entries = new String[0][];
        // Type 5 is the value getType also returns.
        setType((short) 5);
    }

    public final short getType() {
        return 5;
    }

    public final void deserialize(byte[] bs) throws IOException {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(bs);
        DataInputStream dataIn = new DataInputStream(bytesIn);
        name = dataIn.readUTF();

        // A count of zero gives an empty table. A negative count makes the array allocation throw
        // NegativeArraySizeException.
        int count = dataIn.readInt();
        entries = new String[count][];

        for (int i = 0; i < count; i++) {
            // Every row read back has exactly four elements, whatever length it had when written.
            String[] fields = new String[4];
            fields[0] = dataIn.readUTF();
            fields[1] = dataIn.readUTF();
            fields[2] = dataIn.readUTF();
            fields[3] = dataIn.readUTF();
            entries[i] = fields;
        }

        dataIn.close();
        bytesIn.close();
    }

    /**
     * Writes the same layout that deserialize reads. Every row needs at least four non-null strings, and
     * a row's extra elements are not written.
     */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);

        dataOut.writeUTF(name);
        dataOut.writeInt(entries.length);

        int count = entries.length;

        for (int i = 0; i < count; ++i) {
            dataOut.writeUTF(entries[i][0]);
            dataOut.writeUTF(entries[i][1]);
            dataOut.writeUTF(entries[i][2]);
            dataOut.writeUTF(entries[i][3]);
        }

        // DataOutputStream passes each write straight to bytesOut, so the bytes are complete here
        // without a flush, before either stream is closed.
        byte[] result = bytesOut.toByteArray();
        dataOut.close();
        bytesOut.close();
        return result;
    }
}
