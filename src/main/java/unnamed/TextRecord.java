/*
 * Record holding one string, stored as a 4-byte record id followed by the string in modified UTF-8
 * with a 2-byte length prefix. deserialize skips the id and restores only the text. equals and
 * hashCode compare by text, and two null texts count as equal.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextRecord implements Record {
   public String text;
   /**
    * Class token for reflective creation through the public no-arg constructor, as RmsStore's
    * decoding needs.
    */
   public static final Class recordClass = (new TextRecord(null)).getClass();

   public TextRecord() {
   }

   public TextRecord(String text) {
      this.text = text;
   }

   public final boolean equals(Object other) {
      return other instanceof TextRecord?(this.text == null?((TextRecord)other).text == null:this.text.equals(((TextRecord)other).text)):false;
   }

   public final int hashCode() {
      return 679 + (this.text != null?this.text.hashCode():0);
   }

   public final byte[] serialize(int recordId) throws IOException {
      // text must be non-null here, and writeUTF throws UTFDataFormatException above 65535 encoded
      // bytes; the capacity is only a starting size.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(this.text.length() + 6);
      DataOutputStream output = new DataOutputStream(bytes);
      // For id 7 and "hi" the bytes are 00 00 00 07 00 02 68 69.
      output.writeInt(recordId);
      output.writeUTF(this.text);
      byte[] data = bytes.toByteArray();
      output.close();
      bytes.close();
      return data;
   }

   public final void deserialize(byte[] data) throws IOException {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(bytes);
      // The stored id is read and discarded.
      input.readInt();
      this.text = input.readUTF();
      input.close();
      bytes.close();
   }
}
