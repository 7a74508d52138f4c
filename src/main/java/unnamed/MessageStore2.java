/*
 * Persists email messages in two record stores, an inbox of 600 and a sent store of 100 records,
 * each a lazily created singleton over RecordIndex. firstId holds a message timestamp: the first
 * stored record's when opened, then the last one accepted; put refuses anything not newer and
 * evicts records until the new one fits, while putAt only appends at the next free index. The
 * close methods release a store so the next get reopens it; the reopen methods wipe a store but
 * keep its firstId.
 */
package unnamed;

import java.util.Vector;

public final class MessageStore2 extends RecordIndex {
    private long firstId;
    private String storeName;
    public static int inboxCapacity;
    public static int sentCapacity;
    private static MessageStore2 inbox;
    private static MessageStore2 sent;
    private static long maxId;
    private static String inboxStoreName;
    private static String sentStoreName;

    /**
     * Any name other than exactly "Inbox", null included, selects the sent store; either can be
     * null until its getter has run.
     */
    public static synchronized PersistentStore getStore(final String tableName) {
        return "Inbox".equals(tableName)?inbox:sent;
    }

    public static synchronized MessageStore2 getInbox() {
        if(inbox == null) {
            inbox = new MessageStore2(MessageStore2.inboxStoreName, MessageStore2.inboxCapacity);
        }
        return inbox;
    }

    public static void closeInbox() {
        if(inbox != null) {
            inbox.closeStore(true);
        }
        inbox = null;
    }

    public static synchronized MessageStore2 getSent() {
        if(sent == null) {
            sent = new MessageStore2(sentStoreName, sentCapacity);
        }
        return sent;

    }

    public static void closeSent() {
        if(sent != null) {
            sent.closeStore(true);
        }
        sent = null;
    }

    /**
     * Delegates to the other constructor, then overrides the timestamp read from the records with
     * the one carried over.
     */
    private MessageStore2(long firstId, final String storeName, int maxRecords) {
        this(storeName, maxRecords);
        this.firstId = firstId;
    }

    private MessageStore2(final String storeName, int maxRecords) {
        super(storeName, maxRecords);
        // Stays -1 when the store holds no records; otherwise it becomes the timestamp of the
        // first item from getItems(0, 0).
        this.firstId = -1L;
        this.storeName = null;
        this.storeName = storeName;

        Vector records = this.getItems(0, 0);
        if(records.size() > 0) {
            EmailMessage message = (EmailMessage)records.firstElement();
            this.firstId = message.timestamp;
        }
    }

    /**
     * Deletes the record store and builds a new instance with the old firstId, name and capacity,
     * so messages at or below that timestamp stay refused.
     */
    public static void reopenInbox() {
        if(inbox != null) {
            inbox.deleteStore();
            inbox = new MessageStore2(inbox.firstId, inbox.storeName, inbox.maxRecords);
        }
    }

    public static void reopenSent() {
        if(sent != null) {
            sent.deleteStore();
            sent = new MessageStore2(sent.firstId, sent.storeName, sent.maxRecords);
        }
    }

    public final synchronized long getFirstId() {
        return this.firstId;
    }

    public static long getMaxId() {
        return maxId;
    }

    public final synchronized void put(EmailMessage msg, boolean max) {
        // A message not strictly newer is dropped: with firstId 100, one stamped 100 returns here
        // without opening the store.
        if(this.firstId >= msg.timestamp) {
            return;
        }

        byte[] bytes = null;
        try {
            this.openStore();
            this.loadIds();
            bytes = msg.serialize(-1);
            // drop the last records until the new one fits
            while(true) {
                if(this.recordCount + 1 <= this.maxRecords) {
                    if(bytes.length <= this.recordStore.getSizeAvailable()) {
                        this.recordStore.addRecord(bytes, 0, bytes.length);
                        break;
                    }
                }
                // Evicts the record in slot (recordCount - 1) % maxRecords: a full inbox of 600
                // loses slot 599 and counts 599 before retrying.
                this.recordStore.deleteRecord(this.ids[(this.recordCount - 1) % this.maxRecords]);
                this.ids[(this.recordCount - 1) % this.maxRecords] = -1;
                --this.recordCount;
            }
            // Only a stored message advances firstId; a lower or equal id is then refused.
            this.firstId = msg.timestamp;
            if (max) {
                // maxId starts at Long.MAX_VALUE and changes only here.
                maxId = msg.timestamp;
            }
        }
        catch(Exception e) {
            // Any failure, from serializing or from the store, becomes CodedException 64; the
            // finally block still closes the store.
            throw new CodedException((byte) 64);
        } finally {
            this.closeStore();
        }
    }

    public final synchronized void putAt(EmailMessage email, int index) {
        try {
            this.openStore();
            this.loadIds();
            int sizeAvail = this.recordStore.getSizeAvailable();
            byte[] bytes= email.serialize(this.recordStore.getNextRecordID());
            // Stores only an append at exactly the next index below capacity whose bytes are
            // strictly smaller than the free space; anything else is skipped with no error.
            if(index == this.recordCount && index < this.maxRecords) {
                if(bytes.length < sizeAvail) {
                    int recordId = this.recordStore.addRecord(bytes, 0, bytes.length);
                    this.ids[index % this.maxRecords] = recordId;
                    ++this.recordCount;
                    if(index == 0) {
                        this.firstId = email.timestamp;
                    }
                }
            }
            // The version is refreshed even when nothing was added; exceptions end the call
            // silently.
            this.storeVersion = this.recordStore.getVersion();
        }
        catch (Exception e) {
            return;
        }
        finally {
            this.closeStore();
        }
    }

    static {
        MessageStore2.inboxCapacity = 600;
        MessageStore2.sentCapacity = 100;
        MessageStore2.inbox = null;
        MessageStore2.sent = null;
        MessageStore2.maxId = 9223372036854775807L;
        MessageStore2.inboxStoreName = "INBOX_STORE";
        MessageStore2.sentStoreName = "SENT_STORE";
    }
}
