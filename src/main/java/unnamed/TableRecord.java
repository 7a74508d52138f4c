package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Record holding rows of two strings each.
 */
public final class TableRecord extends SortableRecord {
	private String rows[][];

    public final boolean process(SyncClient syncclient) {
        try {
            syncclient.updateSettings(rows);
        }
        catch (CodedException codedexception) {
            // Only codes 62 and 63 propagate. Any other CodedException is dropped and process still
            // returns true.
            if (codedexception.code == 63 || codedexception.code == 62)
                throw codedexception;
        }
        return true;
    }

    public final void read(DataInputStream datainputstream) {
        try {
            super.read(datainputstream);
            // Skips the marker string that write puts after the parent fields. Read and write must
            // keep the same order: parent fields, marker, count, then pairs.
            datainputstream.readUTF();
            int i = datainputstream.readInt();
            rows = new String[i][2];
            for(int i1 = 0; i1 < i; i1++) {
            	rows[i1][0] = datainputstream.readUTF();
            	rows[i1][1] = datainputstream.readUTF();
            }

        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void write(DataOutputStream dataoutputstream) {
        try {
            super.write(dataoutputstream);
            dataoutputstream.writeUTF("n");
            dataoutputstream.writeInt(rows.length);
            for (int i = 0; i < rows.length; i++) {
                dataoutputstream.writeUTF(rows[i][0]);
                dataoutputstream.writeUTF(rows[i][1]);
            }

        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Rethrows any throwable, checked ones included, unchanged and without declaring it. The
     * erased cast does no check. The null return is never reached, and callers write "throw" only
     * to satisfy the compiler.
     */
    private static RuntimeException sneakyThrow(Throwable throwable) {
        class SneakyThrower<T extends Throwable> {
            @SuppressWarnings("unchecked")
            private SneakyThrower(Throwable exception) throws T {
                throw (T)exception;
            }
        }
        new SneakyThrower<RuntimeException>(throwable);
        return null;
    }
}
