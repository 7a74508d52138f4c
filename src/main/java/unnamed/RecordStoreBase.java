package unnamed;

import com.quasalio.Midlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Base class meant to provide common methods for accessing RMS storage
// for this application
public abstract class RecordStoreBase {
    protected RecordStore store = null;
    protected int recordCount;

    private String storeName;

    /**
     * The store name is the user name joined to rmsName, so each user gets separate stores, and
     * names that share a String.hashCode map to the same store.
     */
    public RecordStoreBase(String rmsName) {
        storeName = Midlet.getInstance().getUsername() + "-" + rmsName;

        // Convert the name into a Hex hash code
        int nameHash = storeName.hashCode();
        // Hex of a 32-bit hash is at most 8 characters, within the 32-character RMS name limit; a
        // negative hash prints in unsigned form, so -1 becomes "ffffffff".
        storeName = Integer.toHexString(nameHash);
    }

    /**
     * Opens the store and appends every record in the vector.
     */
    public final synchronized void saveRecords(Vector records) {
        try {
            openStore();
            Enumeration messages = records.elements();
            while (messages.hasMoreElements()) {
                Record savee = (Record) messages.nextElement();

                // The id given to serialize is the id addRecord assigns next, because both calls
                // happen back to back in one open session under this object's lock.
                byte data[] = savee.serialize(store.getNextRecordID());

                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
            // Records added before a failure remain stored; every failure is reported the same
            // way.
            throw new LocalizedException((byte) 64);
        } finally {
            // Runs on every path so each openStore is paired with one close.
            closeStore();
        }
    }

    /**
     * Opens the store and removes every stored record matching the given ones.
     */
    public synchronized void removeRecords(Vector records) {
        try {
            openStore();

            ContainsFilter filter = new ContainsFilter(records);
            // Not kept updated, so deleting records while walking this enumeration does not
            // rebuild it.
            RecordEnumeration recordsToDelete = store.enumerateRecords(filter, null, false);
            while (recordsToDelete.hasNextElement()) {
                store.deleteRecord(recordsToDelete.nextRecordId());
            }
        } catch (Exception ex) {
            throw new LocalizedException((byte) 64);
        } finally {
            closeStore();
        }
    }

    /**
     * Reuses the vector from loadRecords and replaces each byte array in place with its
     * EmailMessage. An empty range gives an empty Vector.
     */
    public synchronized Vector loadMessages(int startIdx, int endIdx) {
        Vector messages = new Vector();

        try {
            Vector records = loadRecords(startIdx, endIdx);

            EmailMessage nextMsg;
            int numMessages = records.size();
            for (int i = 0; i < numMessages; i++) {
                nextMsg = new EmailMessage();
                nextMsg.deserialize((byte[]) records.elementAt(i));
                // Replace the raw bytes with the deserialized
                // version
                records.setElementAt(nextMsg, i);
            }
            messages = records;
        } catch (IOException ioEx) {
            throw new LocalizedException((byte) 1);
        }

        return messages;
    }

    /**
     * Indices are list positions mapped to ids by recordIdAt, inclusive at both ends and clipped
     * to recordCount. With 7 records, startIdx 5 and endIdx 9 load positions 5 and 6.
     */
    protected final Vector loadRecords(int startIdx, int endIdx) {
        Vector records = new Vector();

        try {
            openStore();

            for (int i = startIdx; i < recordCount && i <= endIdx; i++) {
                records.addElement(store.getRecord(recordIdAt(i)));
            }
        } catch (Exception ex) {
            throw new LocalizedException((byte) 64);
        } finally {
            closeStore();
        }

        return records;
    }

    /**
     * Find the EmailMessage that corresponds to the argument UID. If none is stored, the returned
     * message only carries the UID.
     * 
     */
    public final synchronized EmailMessage findMessage(String msgUid) {
        // The probe message carries only the uid, and it is returned unchanged when no record
        // matches. Only the first match is read.
        EmailMessage msg = new EmailMessage();
        try {
            openStore();

            Vector uids = new Vector();
            msg.uid = msgUid;
            uids.addElement(msg);
            ContainsFilter filter = new ContainsFilter(uids);

            RecordEnumeration recordsToFind = store.enumerateRecords(filter, null, false);
            byte[] nextRecord;
            if (recordsToFind.hasNextElement()) {
                nextRecord = recordsToFind.nextRecord();
                msg.deserialize(nextRecord);
            }
        } catch (Exception ex) {
            throw new LocalizedException((byte) 64);
        } finally {
            closeStore();
        }

        return msg;
    }

    /**
     * Similar to findMessage, but this will update an EmailMessage that already exists with new
     * properties.
     * 
     */
    public final synchronized void updateMessage(EmailMessage updatedMsg) {
        try {
            openStore();

            Vector uids = new Vector();

            uids.addElement(updatedMsg);
            ContainsFilter filter = new ContainsFilter(uids);
            RecordEnumeration recordsToUpdate = store.enumerateRecords(filter, null, false);
            byte[] toUpdate;
            int currentId;
            // Only the first matching record is overwritten; nothing is written when none matches.
            if (recordsToUpdate.hasNextElement()) {
                currentId = recordsToUpdate.nextRecordId();
                toUpdate = updatedMsg.toBytes(-1);
                store.setRecord(currentId, toUpdate, 0, toUpdate.length);
            }

        } catch (Exception ex) {
            throw new LocalizedException((byte) 64);
        } finally {
            closeStore();
        }
    }

    /**
     * Maps a list index to the id of the record in the store
     */
    protected abstract int recordIdAt(int index);

    /**
     * Creates the store if absent and refreshes recordCount for loadRecords. Callers must pair
     * this with closeStore. Failures are rethrown unchanged.
     */
    protected final void openStore() throws RecordStoreException {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            recordCount = store.getNumRecords();
        } catch (Exception e) {
            // The diagnostic message is built but not logged
            new StringBuffer().append("Cannot open Inbox RecordStore with name: ").append(storeName)
                    .append(". Ex: ").append(e.getMessage()).toString();
            throw e;
        }
    }

    protected final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // If we can't close the store, there's nothing we can do...
        }
    }
    
    public final void deleteStore() {
        try {
            // Closed first, since the platform refuses to delete a store that is still open.
            // Errors from either step are swallowed.
            if (store != null) {
                closeStore();
            }
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
            // Ditto
        }
    }
}
