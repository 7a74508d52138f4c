/*
 * RMS filter that accepts a record when it decodes to an EmailMessage contained in the given
 * vector, using EmailMessage's equals.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;

final class RecordMatchFilter implements RecordFilter {
   private Vector messages;

   public RecordMatchFilter(Vector messages) {
      this.messages = messages;
   }

   public final boolean matches(byte[] record) {
      boolean matched;
      try {
         // keeps the IOException handler legal for the compiler
         if(false) {
            throw (IOException)null;
         }

         EmailMessage message;
         (message = new EmailMessage()).deserialize(record);
         matched = this.messages.contains(message);
      } catch (IOException e) {
         // Records that fail to decode are simply rejected.
         matched = false;
      }

      return matched;
   }
}
