/*
 * Once the midlet has started, resets or releases the icon cache, transfer progress, word
 * predictor, record cache and inbox in turn.
 */
package unnamed;

import com.quasalio.Midlet;

public final class StartupTask2 implements Runnable {
   public final void run() {
      if(Midlet.isStarted()) {
         IconCache.reset();
         TransferProgress.clearInstance();
         WordPredictor.reset();
         RecordCache.getInstance().trim();
         RecordCache.release();
         MessageStore2.closeInbox();
      }

   }
}
