/*
 * Serves one folder's messages through the shared MailClient: getItems answers a range from the
 * cache and fetches the uncached tail, and delete removes messages while the status bar shows the
 * operation.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class MessageSource implements ItemSource {
    private ScreenManager2 screen;
    private String folderName;


    public MessageSource(ScreenManager2 screen, String folderName) {
        this.screen = screen;
        this.folderName = folderName;
    }


    public final void delete(Vector emails) {
        MailClient client = MailClient.getInstance();
        StatusBar.getInstance().startCheckedOperation(client, "DELETE_MSG", this.screen);
        client.deleteMessages(emails, this.folderName);
        StatusBar.getInstance().cancel();
    }

    public final Vector getItems(int start, int end) {
        Vector items;
        MailClient client;
        // fetch the part of the range that the cache does not hold
        if ((items = (client = MailClient.getInstance()).getCachedMessages(this.folderName, start, end)).size() < end - start + 1) {
            try {
                // Queued pending operations are flushed before fetching, and any exception here is
                // swallowed so the fetch still runs.
                if (PendingOperationStore.getInstance().pendingCount() > 0)
                    PendingOperationStore.getInstance().flush(client);
            } catch (Exception e) {
            }

            // Ranges are inclusive. With start 0, end 9 and 4 cached messages, this fetches 4
            // through 9 and appends them to the cached vector, which is what gets returned.
            Vector more = client.fetchMessages(this.folderName, start + items.size(), end);
            Vector result = items;
            if (items != null && more != null) {
                Enumeration enumeration = more.elements();

                while (enumeration.hasMoreElements())
                    result.addElement(enumeration.nextElement());
            }
        }

        return items;
    }
}
