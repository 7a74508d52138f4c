/*
 * Forwards record deletion and range loading to an EntryStore. It also offers a static report
 * method that turns a failure into an error dialog on a given screen, stopping the running
 * transfer on every path but code 62.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.MediaException;

public final class DataAdapter implements AttachmentHolder {
   private EntryStore store;

   public DataAdapter(EntryStore store) {
      this.store = store;
   }

   public final void deleteMatching(Vector records) {
      this.store.deleteMatching(records);
   }

   public final Vector fetchRange(int start, int end) {
      return this.store.loadEntries(start, end);
   }

   public DataAdapter() {
   }

   public static void report(Throwable error, ScreenManager parent) {
      error.printStackTrace();
      String msg = null;
      if(error instanceof CodedException) {
         CodedException coded = (CodedException)error;
         switch(coded.code) {
         case 3:
            TransferProgress.getInstance().stopTransfer(true);
            msg = coded.getMessage();

            // For code 3 the login check decides the text: its own CodedException message replaces
            // the original, any other failure gives the generic key "1", and a passing check keeps
            // the original message.
            try {
               Connection2.get().isLoggedIn();
            } catch (CodedException checkError) {
               msg = checkError.getMessage();
            } catch (Throwable checkError) {
               msg = Localizer.findKey(String.valueOf(1));
            }

            parent.showErrorDialog(msg);
            return;
         // Code 62 returns without stopping the transfer or refreshing the screen.
         case 62:
            // No dialog for this code
            return;
         default:
            TransferProgress.getInstance().stopTransfer(true);
            parent.showErrorDialog(coded.getMessage());
            return;
         }
      } else if(error instanceof OutOfMemoryError) {
         // Memory and media failures collect garbage and redraw the screen before choosing their
         // message key.
         Runtime.getRuntime().gc();
         parent.refresh();
         msg = Localizer.findKey(String.valueOf(66));
      } else if(error instanceof MediaException) {
         Runtime.getRuntime().gc();
         parent.refresh();
         msg = Localizer.findKey(String.valueOf(60));
      } else {
         parent.refresh();
         msg = Localizer.findKey(String.valueOf(1));
      }

      TransferProgress.getInstance().stopTransfer(true);
      parent.showErrorDialog(msg);
   }
}
