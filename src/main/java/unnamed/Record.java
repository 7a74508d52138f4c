/*
 * Contract for objects stored as RMS records and turned to and from byte arrays.
 */
package unnamed;

import java.io.IOException;

public interface Record {
   /**
    * Receives the id the record will get, so it can be written into the bytes.
    */
   byte[] serialize(int recordId) throws IOException;

   void deserialize(byte[] data) throws IOException;
}
