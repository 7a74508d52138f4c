/*
 * Base for records processed against a SyncClient whose serialized form starts with a four-byte
 * int key, -1 until read or set. keyOf reads only that leading int, so comparators can sort raw
 * record bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class SortableRecord {
    public int key = -1;

    public abstract boolean process(SyncClient client);

    public static int keyOf(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(in);
        int result = dataInputStream.readInt();
        dataInputStream.close();
        in.close();
        return result;
    }

    public void read(DataInputStream dataInputStream) {
        try {
            this.key = dataInputStream.readInt();
        }
        catch (Throwable ex) {
            // An IOException is rethrown unchecked through sneakyThrow, so read and write declare
            // none.
            throw sneakyThrow(ex);
        }
    }

    public void write(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(this.key);
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }
	
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
