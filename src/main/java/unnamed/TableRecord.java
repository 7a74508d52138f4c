/*
 * Record holding a table of string pairs that is stored after the superclass fields and handed to
 * a SyncClient as settings. read and write must mirror each other: superclass fields, a UTF
 * marker, an int count, then two strings per row.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TableRecord extends SortableRecord {
	private String rows[][];

    public final boolean process(SyncClient client) {
        try {
            client.updateSettings(rows);
        }
        catch (CodedException e) {
            // Only codes 62 and 63 propagate. Any other CodedException is dropped and process still
            // returns true.
            if (e.code == 63 || e.code == 62)
                throw e;
        }
        return true;
    }

    public final void read(DataInputStream in) {
        try {
            super.read(in);
            // The marker that write emits is read here and discarded.
            in.readUTF();
            int count = in.readInt();
            // Every row has exactly two columns; a count of 0 gives an empty table.
            rows = new String[count][2];
            for(int row = 0; row < count; row++) {
            	rows[row][0] = in.readUTF();
            	rows[row][1] = in.readUTF();
            }

        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void write(DataOutputStream out) {
        try {
            super.write(out);
            out.writeUTF("n");
            out.writeInt(rows.length);
            for (int i = 0; i < rows.length; i++) {
                out.writeUTF(rows[i][0]);
                out.writeUTF(rows[i][1]);
            }

        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Rethrows any Throwable unchanged, checked ones included, without declaring it. The cast to T
     * is unchecked and erased, so the original exception leaves the constructor. The null return
     * is never reached; it lets callers write throw sneakyThrow(t) so the compiler treats that
     * path as ending.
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
