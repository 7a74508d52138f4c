/*
 * Reads a class-path resource as lines, splitting bytes on LF and dropping one trailing CR. It
 * returns null once the input is used up.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LineReader {
   private InputStream input;

   /**
    * The byte parameter is ignored.
    */
   public LineReader(String resource, byte unused) {
      this(resource);
   }

   private LineReader(String resource) {
      this.input = this.getClass().getResourceAsStream(resource);
   }

   public final String readLine() throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int ch;
      while((ch = this.input.read()) != -1 && ch != 10) {
         buffer.write(ch);
      }
      // At end of stream the resource is closed and swapped for an empty stream, so later calls
      // read -1 at once and return null.
      if(ch == -1) {
         this.input.close();
         this.input = new ByteArrayInputStream(new byte[0]);
      }

      byte[] bytes;
      int length;
      if((length = (bytes = buffer.toByteArray()).length) > 0 && bytes[length - 1] == 13) {
         byte[] trimmed = new byte[length - 1];
         System.arraycopy(bytes, 0, trimmed, 0, length - 1);
         bytes = trimmed;
      }

      String line = null;
      // A last line without a newline is still returned, while nothing left at end of stream gives
      // null. For "a\r\nb" the calls return "a", "b", then null.
      if(length > 0 || ch != -1) {
         // Bytes are decoded with the platform default charset.
         line = new String(bytes);
      }

      return line;
   }
}
