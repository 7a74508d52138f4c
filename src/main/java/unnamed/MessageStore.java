/*
 * Loads and deletes a folder's mail through the SyncClient singleton, showing TransferProgress on
 * the owning screen while a delete runs. fetchRange first takes the stored messages for positions
 * from to to. Only if fewer come back than the range holds does it replay pending operations and
 * fetch the rest.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class MessageStore implements AttachmentHolder {
   private ScreenManager screen;
   private String folderName;

   public MessageStore(ScreenManager screen, String folderName) {
      this.screen = screen;
      this.folderName = folderName;
   }

   public final void deleteMatching(Vector messages) {
      SyncClient client = SyncClient.getInstance();
      TransferProgress.getInstance().restart(client, "DELETE_MSG", this.screen);
      client.deleteMessages(messages, this.folderName);
      TransferProgress.getInstance().complete();
   }

   public final Vector fetchRange(int from, int to) {
      SyncClient client;
      Vector records;
      // Example: from 0 to 9 expects 10 records. If 4 are stored, fetching starts at position 4
      // and the results are appended after the stored ones.
      if((records = (client = SyncClient.getInstance()).getStoredMessages(this.folderName, from, to)).size() < to - from + 1) {
         try {
            // A failure while replaying pending operations is swallowed, so the fetch still runs.
            if(PendingOperationStore.getInstance().size() > 0) {
               PendingOperationStore.getInstance().processAll(client);
            }
         } catch (Exception e) {
            // ignored
         }

         Vector fetched = client.fetchMessages(this.folderName, from + records.size(), to);
         // A null fetch result leaves only the stored records.
         if(records != null && fetched != null) {
            Enumeration elements = fetched.elements();

            while(elements.hasMoreElements()) {
               records.addElement(elements.nextElement());
            }
         }
      }

      return records;
   }
}
