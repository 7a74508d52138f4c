package unnamed;

import com.quasalio.Midlet;

public final class StartupTask2 implements Runnable {
   public final void run() {
      // Nothing is loaded or cleared until the midlet is configured.
      if(Midlet.isConfigured()) {
         IconCache.loadIcons();
         TransferProgress.initialize();
         WordPredictor.loadDictionary();
         RecordCache.getInstance().trim();
         RecordCache.clearAll();
         MessageStore2.closeInbox();
      }

   }
}
