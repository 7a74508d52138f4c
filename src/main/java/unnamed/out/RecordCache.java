/*
 * Provides a single shared string-to-bytes cache whose index is rebuilt on construction by
 * scanning every stored record. put saves through RecordManager and evicts the oldest record when
 * the store reports it is full or the index reaches 150 keys.
 */
package unnamed.out;

import com.quasalio.Midlet;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * RMS based cache using an index.
 * We maintain a hashtable of keys (ids) to record ids, and a counter of
 * the oldest known id on startup. The counter is incremented on each
 * eviction.
 */
public final class RecordCache {
	
	private int oldestId;
	private Hashtable index;
	private static RecordCache instance = null;
	private RecordManager store = null;
	
	protected RecordCache() {
		this.index = new Hashtable();
		this.oldestId = Integer.MAX_VALUE;
		// Builds the store name from the username plus "-cache", then hex-encodes its hashCode, so
		// each user gets a separate store.
		String name = new StringBuffer()
			.append(Midlet.getInstance().getUsername()).append("-")
			.append("cache").toString();
		String hash = Integer.toHexString(name.hashCode());
		store = new RecordManager(hash, 1024 * 1024 * 5);
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(hash, true);
			RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				// Keeps the lowest record id found, and evict later starts from it.
				if (id < this.oldestId) {
					this.oldestId = id;
				}
				byte[] data = (byte[]) recordStore.getRecord(id);
				NamedBlob record = new NamedBlob();
				record.parse(data);
				this.index.put(record.key, new Integer(id));
			}
			e.destroy();
			// An empty store starts the counter at 1.
			if (this.oldestId == Integer.MAX_VALUE) {
				this.oldestId = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			RecordCache.clear();
			throw new LocalizedException((byte) 64, "Error in selectAll");
		} finally {
		  if (recordStore != null) {
		    try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                throw new LocalizedException((byte) 64, "Error in selectAll");
            }
		  }
		}
	}

	public static synchronized RecordCache getInstance() {
		if (instance == null) {
			instance = new RecordCache();
		}
		return instance;
	}

	public static void release() {
		if (instance != null) {
			instance.store.close();
		}
		// The store is closed but not deleted, so the next getInstance rebuilds the index from the
		// same records.
		instance = null;
	}
	
	public synchronized byte[] get(String key) {
		// Returns null for a key that is not in the index.
		byte[] data = null;
		Integer id = (Integer) this.index.get(key);
		if (id != null) {		
		  NamedBlob record = (NamedBlob) store.load(id.intValue(), new NamedBlob().getClass());
		  data = record.data;
		}
		return data;
	}
			
	public synchronized boolean put(String key, byte[] value) {
		boolean result = true;
		byte[] old = get(key);
		// A key that already exists is left unchanged, and put still returns true.
		if (old == null) {
			boolean retry = false;
			NamedBlob record = new NamedBlob(key, value);
			// The loop ends when retry becomes true, either after a save that returns 0 or when
			// save returns -2 and nothing is left to evict, which makes put return false.
			do {
				switch (store.save(record)) {
					case -2:
						if (!evict()) {
							retry = true;
							result = false;
						}
						break;
					case 0:
						retry = true;
						break;
					default:
						throw new LocalizedException((byte) 1);			
				}
			} while (!retry);
			if (result) {
				// Evicts one more entry at 150 keys, so adding the new key keeps the index at 150
				// or fewer, for example 150 down to 149, then back to 150.
				if (index.size() >= 150) {
					evict();
				}
				// If eviction emptied the index, the new record becomes the oldest.
				if (this.index.isEmpty()) {
					this.oldestId = record.recordId;
				}
				this.index.put(key, new Integer(record.recordId));
			}
		}
		return result;
	}

	private synchronized boolean evict() {
		if (index.size() == 0) {
			return false;
		}
		// Loads the record before deleting it, because its key is needed to remove it from the
		// index.
		NamedBlob record = (NamedBlob) store.load(this.oldestId, new NamedBlob().getClass());
		try {
			store.recordStore = RecordStore.openRecordStore(store.name, true);
			store.recordStore.deleteRecord(this.oldestId);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed delete throws code 64 before oldestId and the index change.
			throw new LocalizedException((byte) 64, "Error in delete");
		} finally {
			store.close();
		}
		this.oldestId++;
		this.index.remove(record.key);
		return true;
	}

	public synchronized static void clear() {
		if (instance != null) {
			instance.store.delete();
			// Drops the singleton, so the next getInstance creates a new instance over a fresh
			// store.
			instance.index = new Hashtable();
			instance = null;
		}
	}
}
