/*
 * A named byte payload kept as a record. serialize writes the name in modified UTF-8 with a 2-byte
 * length, then a 4-byte big-endian payload length and the bytes; deserialize reads the same layout
 * back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NamedData implements Record {

    /**
     * -1 until serialize stores the ID it is given; deserialize leaves it unchanged.
     */
    public int id;
    public String name;
    public byte[] data;

    public NamedData() {
        this.id = -1;
        this.name = null;
        this.data = null;
    }

    public NamedData(final String name, final byte[] data) {
        this.id = -1;
        this.name = null;
        this.data = null;
        this.name = name;
        this.data = data;
    }

    public final void deserialize(final byte[] array) throws IOException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        this.name = dataInputStream.readUTF();
        this.data = new byte[dataInputStream.readInt()];
        // A record shorter than its stated length makes readFully throw EOFException.
        dataInputStream.readFully(this.data);
        dataInputStream.close();
        byteArrayInputStream.close();
    }

    public final byte[] serialize(final int id) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        this.id = id;
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeInt(this.data.length);
        dataOutputStream.write(this.data);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        byteArrayOutputStream.close();
        return byteArray;
    }
}
