/*
 * Base for stored records whose serialized form starts with an int id. read and write handle only
 * that id, and readId pulls it from a raw buffer without building an entry. id stays -1 until read
 * assigns it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class RecordEntry {
  public int id = -1;

  public static int readId(byte[] buf) throws IOException {
    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
    DataInputStream data = new DataInputStream(bin);
    int result = data.readInt();
    data.close();
    bin.close();
    return result;
  }
  
  public abstract boolean matches(MailClient apiWrapper);
  
  public void read(DataInputStream data) {
    try {
      id = data.readInt();
    } catch (Throwable total_exception) {
      // rethrow lets checked I/O exceptions pass unwrapped although the method declares none.
      throw rethrow(total_exception);
    }
  }
  
  public void write(DataOutputStream data) {
    try {
      data.writeInt(id);
    } catch (Throwable total_exception) {
      throw rethrow(total_exception);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable total_exception) throws T {
    // The cast is unchecked after erasure, so the original Throwable is thrown unchanged.
    throw (T) total_exception;
  }
}
