package unnamed;

import com.quasalio.Midlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base class for an RMS-backed record store holding Email item records.
 * Subclasses provide the record-ID scheme via {@link #toRecordId}.
 */
public abstract class PersistentStore {
	protected int recordCount;
	protected RecordStore recordStore = null;

	/** When true, the store is closed again after every access. */
	private static boolean closeEachAccess = Midlet.getConfigurationPropertyBoolean("rms_close_each_time");

	private String storeName = null;
	private String keyPrefix;
	private boolean storeClosed = true;

	public PersistentStore(String name) {
		// The per-user key is hashed to a short hex prefix so every user and name pair gets its
		// own store name.
		keyPrefix = Midlet.getInstance().getUsername() + "-" + name;
		// Hash the user-specific name into a short store name.
		keyPrefix = Integer.toHexString(keyPrefix.hashCode());
		String[] stores = RecordStore.listRecordStores();
		// A result of -1 gives the bare prefix as the store name; any other result is appended to
		// the prefix as a number.
		int ix = StringUtils.maxSuffix(keyPrefix, stores);
		storeName = keyPrefix + (ix == -1 ? "" : "" + ix);
	}

	public final synchronized void addRecords(Vector records) {
		try {
			openStore();
			Enumeration e = records.elements();
			while (e.hasMoreElements()) {
				Record r = (Record) e.nextElement();
				// The next record ID is read again for each record because every addRecord
				// advances it, so each record is serialised with the ID it is about to receive.
				byte[] bytes = r.serialize(recordStore.getNextRecordID());
				recordStore.addRecord(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			// Any failure surfaces as code 64. Records added before the failure stay in the store.
			throw new CodedException((byte) 64);
		} finally {
			closeStore(false);
		}
	}

	public synchronized void deleteMatching(Vector records) {
		try {
			openStore();

			RecordMatchFilter filter = new RecordMatchFilter(records);
			// With keepUpdated false the enumeration is not kept current, so deleting records
			// while walking it does not disturb the walk.
			RecordEnumeration enu = recordStore.enumerateRecords(filter, null, false);

			while (enu.hasNextElement()) {
				recordStore.deleteRecord(enu.nextRecordId());
			}
		} catch (Exception e) {
			throw new CodedException((byte) 64);
		} finally {
			closeStore(false);
		}
	}

	/**
	 * Unpacks the records within the requested index range
	 * into a Vector of EmailMessage instances.
	 */
	public synchronized Vector getItems(int offset, int count) {
		Vector items = new Vector();
		try {
			Vector records = readRawRecords(offset, count);
			int size = records.size();
			for (int i = 0; i < size; ++i) {
				Record email = new EmailMessage();
				email.deserialize((byte[]) records.elementAt(i));
				// The raw-record Vector is reused: each byte array is replaced in place by its
				// decoded message, and that same Vector is returned.
				records.setElementAt(email, i);
			}
			return records;
		} catch (IOException e) {
			throw new CodedException((byte) 1);
		}
	}

	protected final Vector readRawRecords(int offset, int count) {
		Vector records = new Vector();
		try {
			openStore();
			// The index runs from offset while it is below the record count and not above count.
			// For example, offset 2, count 5 and 10 records read indices 2 to 5.
			for (int i = offset; i < recordCount && i <= count; ++i) {
				int id = toRecordId(i);
				// A missing record ID throws, so a gap in the ID scheme ends the whole read with
				// code 64.
				byte[] bytes = recordStore.getRecord(id);
				records.addElement(bytes);
			}
		} catch (Exception e) {
			throw new CodedException((byte) 64);
		} finally {
			closeStore(false);
		}
		return records;
	}

	/**
	 * Finds a single email by its unique key; if none matches,
	 * the returned email holds only the key.
	 */
	public final synchronized EmailMessage getItem(String key) {
		EmailMessage email = new EmailMessage();
		try {
			openStore();

			// A message holding only the key is the filter template. If nothing matches, this same
			// object is returned, still holding only the key.
			Vector dummies = new Vector();
			email.id = key;
			dummies.addElement(email);

			RecordMatchFilter filter = new RecordMatchFilter(dummies);
			RecordEnumeration enu = recordStore.enumerateRecords(filter, null, false);

			if (enu.hasNextElement()) {
				byte[] bytes = enu.nextRecord();
				email.deserialize(bytes);
			}
		} catch (Exception e) {
			throw new CodedException((byte) 64);
		} finally {
			closeStore(false);
		}
		return email;
	}

	/**
	 * Updates an entry in the persistent store
	 */
	public final synchronized void update(EmailMessage email) {
		try {
			openStore();

			Vector dummies = new Vector();
			dummies.addElement(email);

			RecordMatchFilter filter = new RecordMatchFilter(dummies);
			RecordEnumeration enu = recordStore.enumerateRecords(filter, null, false);

			// Only the first matching record is overwritten. With no match nothing is written and
			// nothing is added.
			if (enu.hasNextElement()) {
				int id = enu.nextRecordId();
				byte[] bytes = email.serialize(-1);
				recordStore.setRecord(id, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			throw new CodedException((byte) 64);
		} finally {
			closeStore(false);
		}
	}

	/**
	 * Maps a message index onto the record ID to use.
	 */
	protected abstract int toRecordId(int index) throws Exception;

	/**
	 * Opens the store if it is closed and refreshes the record count.
	 */
	protected final void openStore() throws RecordStoreException {
		try {
			// A store left open by an earlier call is reused, but the record count is refreshed on
			// every call.
			if (storeClosed) {
				recordStore = RecordStore.openRecordStore(storeName, true);
			}
			recordCount = recordStore.getNumRecords();
			// The flag is cleared only after both the open and the count succeed.
			storeClosed = false;
		} catch (Exception e) {
			String message = "Cannot open Inbox RecordStore with name: " +
				storeName + ". Ex: " + e.getMessage();
			throw e;
		}
	}

	/**
	 * Closes the store only if it is configured to close after each access.
	 */
	protected final void closeStore() {
		closeStore(false);
	}

	/**
	 * Closes the persistent store when forced or when configured
	 * to close after each access.
	 */
	protected final void closeStore(boolean force) {
		// If neither applies, the store stays open and the next openStore reuses it. A failed
		// close is ignored and leaves storeClosed false.
		if ((force || closeEachAccess) && recordStore != null) {
			try {
				recordStore.closeRecordStore();
				storeClosed = true;
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Attempts to delete the current message store and
	 * does not throw an exception if this is unsuccessful.
	 */
	public final void deleteStore() {
		try {
			// RMS refuses to delete a store that is still open, so it is closed first.
			closeStore(true);
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreException e1) {

			// One retry of the same close-and-delete.
			try {
				closeStore(true);
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreException e2) {
				// the second attempt failed as well, so move on
				// to the next numbered store name
				int index;
				try {
					// The suffix after the prefix is parsed as a number. An empty suffix fails to
					// parse, so the bare prefix moves to suffix 1, and prefix plus 3 becomes
					// prefix plus 4.
					String number = storeName.substring(keyPrefix.length());

					index = Integer.parseInt(number);
					++index;
				} catch (NumberFormatException nfe) {
					index = 1;
				}

				storeName = keyPrefix + index;

				try {
					// Opening with create set makes the new, empty store exist at once. Any
					// failure here is ignored.
					openStore();
					closeStore(true);
				} catch (Exception e) {
				}
				return;
			}
		}
	}
}
