package unnamed;

import com.quasalio.Midlet;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton mapping keys to record ids. nextId is the lowest live id, and eviction treats lower
 * ids as older.
 */
public final class RecordCache {
	private static RecordCache instance = null;
	private RmsStore store;
	private Hashtable index;
	private int nextId;
	protected RecordCache() {
		this.store = null;
		this.index = new Hashtable();
		this.nextId = Integer.MAX_VALUE;
		// Hashing the username plus "-cache" gives each user a separate record store.
		String storeName = Integer.toHexString(new StringBuffer().append(Midlet.getInstance().getUsername()).append("-")
				.append("cache").toString().hashCode());
		try {
			// 1024 * 1024 * 5 = 5,242,880 bytes.
			store = new RmsStore (storeName,1024 * 1024 * 5);
			RecordEnumeration renum = store.enumerateRecords();
			int id;
			while (renum.hasNextElement()) {
				// Keeps the smallest id seen, so eviction starts from the oldest record.
				if ((id = renum.nextRecordId()) < nextId) {
					nextId = id;
				}
				byte[] content = store.getRecordBytes(id);
				NamedData rec = new NamedData();
				rec.deserialize(content);
				index.put(rec.name, new Integer(id));
			}
			renum.destroy();
			// An empty store starts eviction at id 1.
			if (nextId == Integer.MAX_VALUE) {
				nextId = 1;
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new CodedException ((byte) 64, "Error in selectAll");
		}
	}	
	/**
	 * Gets an instance of this class
	 * 
	 * @return the instance of this class
	 */
	public static synchronized RecordCache getInstance() {
		if (instance == null)
			instance = new RecordCache();
		return instance;
	}
	/**
	 * Releases the allocated resources
	 */
	public static void release() {
		if (instance != null)
			instance.store.closeStore(true);
		instance = null;
	}
	/**
	 * Gets the value associated with the specified key. If the value is not found, null is returned.
	 * 
	 * @param key the key
	 * @return the value of the key, or null
	 */
	public synchronized byte[] get(String key) {
		byte[] buf = null;
		Integer id;
		if ((id = (Integer) this.index.get(key)) != null) {
			NamedData rec = (NamedData) this.store.getRecord(id.intValue(), NamedData.class);
			buf = rec.data;	
		}
		return buf;		
	}
	/**
	 * Puts the specified key-value to this storage, evicting old entries if the storage is full.
	 * 
	 * @param key the key to store
	 * @param buffer the value of the key
	 * @return false if no room could be made for the value, true otherwise
	 */
	public synchronized boolean put(String key, byte[] buffer) {
		boolean result = true;
		// Existing keys are never overwritten; put returns true without storing.
		if (this.get(key) == null) {
			NamedData rec = new NamedData(key, buffer);
			int _result = 0;
			boolean needToMakeSpace = true;
			while (needToMakeSpace) {
				_result = store.insert(rec);
				switch (_result) {
					case 0:
						needToMakeSpace = false;
						break;
					// -2 means the store is full. Evict the oldest entry and retry; give up only
					// once nothing is left to evict.
					case -2:
						if (!evict(1)) {
							needToMakeSpace = false;
							result = false;
						}
						break;
					default:
						throw new CodedException((byte) 1);
				}
			}
			// The index changes only after a successful save.
			if (result) {
				if (this.index.isEmpty()) {
					nextId = rec.id;
				}
				this.index.put(key, new Integer(rec.id));
			}
		}
		return result;
	}
	/**
	 * Trim the cache to reasonable size
	 */
	public void trim() {
		// Keeps at most 150 entries; with 180 entries, 30 of the oldest are evicted.
		if (index.size() > 150) {
			evict (index.size() - 150);
		}
	}
	/**
	 * Forces the removal of the oldest <code>count</code> items from the storage,
	 * together with the attachment stores of removed emails.
	 * @param count the number of items to remove
	 * @return false if the cache is empty, true otherwise
	 */
	private synchronized boolean evict (int count) {
		if (index.size() == 0) {
			return false;
		}
		String key;
		for (int i = 0; i < count; i++) {
			// Deletes ids in ascending order from nextId, one per iteration.
			NamedData rec = (NamedData) this.store.getRecord(nextId, NamedData.class);
			store.delete(nextId);
			nextId++;
			index.remove(rec.name);
			// "email-<uid>" is cut back to the uid and hashed. That hash is matched against the
			// middle part of "ATTACH_<uid hash>_<name hash>", so every attachment store of the
			// message goes with it.
			if ((key = rec.name).startsWith("email")) {
				key = key.substring(key.indexOf('-') + 1);
				key = Integer.toHexString(key.hashCode());
				String[] stores = RecordStore.listRecordStores();
				if (stores != null) {
					for (int j = 0, total = stores.length; j < total; j++) {
						if (stores[j].startsWith("ATTACH")) {
							int underscoreFirst = stores[j].indexOf('_');
							int underscoreLast = stores[j].indexOf('_', underscoreFirst + 1);
							if (underscoreFirst != -1 && underscoreLast != -1) {
								if (key.equals(stores[j].substring(underscoreFirst + 1, underscoreLast))) {
									try {
										RecordStore.deleteRecordStore(stores[j]);
									}catch (RecordStoreException e) {
										// ignore
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * Deletes all possible attachment stores 
	 */
	private static void deleteAttachmentStores() {
		String[] stores = RecordStore.listRecordStores();
		if (stores != null) {
			for (int i = 0, total = stores.length; i < total; i++) {
				if (stores[i].startsWith("ATTACH")) {
					try {
						RecordStore.deleteRecordStore(stores[i]);
					}catch (RecordStoreException e) {
						// ignore
					}
				}
			}
		}
	}
	/**
	 * Gets the emailKey that should be used for storing messages.
	 * 
	 * @param uid the uid
	 * @return the associated emailKey to use
	 */
	public static String recordKey(String uid) {
		StringBuffer buf = new StringBuffer(7 + uid.length());
		buf.append("email").append('-').append(uid);
		return buf.toString();
	}
	
	/**
	 * Gets the key that should be used for storing message attachments.
	 * 
	 * @param uid the uid
	 * @return the associated attachment key to use
	 */
	public static String attachmentKey(String uid) {
		StringBuffer buf = new StringBuffer(12 + uid.length());
		buf.append("attachment").append('-').append(uid);
		return buf.toString();
	}
	/**
	 * Gets the image key for the given url
	 *
	 * @param url the url
	 * @return the imageKey
	 */
	public static String imageKey(String url, int type, int id, short width, short height) {
		StringBuffer buf = new StringBuffer(11 + url.length());
		buf.append("image").append('-').append(url).append('-').append(type).append('-').append(id)
		.append('-').append(width).append('-').append(height);
		return buf.toString();
	}
	/**
	 * Checks if an attachment to the given message with the given name exists.
	 * 
	 * @param uid the uid of the message
	 * @param attachmentName the name of the attachment
	 * @return true if the attachment exists in this cache
	 */
	public static boolean exists(String uid, String attachmentName) {
		String storeName = attachmentStoreName(uid, attachmentName);
		String[] stores = RecordStore.listRecordStores();
		boolean contains = false;
		if (stores != null) {
			int i = 0;
			int total = stores.length;
			while (i < total && !contains) {
				contains = stores[i].equals(storeName);
				i++;
			}
		}
		return contains;		
	}
	/**
	 * Creates an output stream to write to the attachment store.
	 * 
	 * @param uid the unique identifier of the message
	 * @param attachmentName the name of the attachment
	 * @return the stream to write to
	 */
	public static RmsOutputStream createOutputStream(String uid, String attachmentName) {
		String storeName = attachmentStoreName(uid, attachmentName);
		return new RmsOutputStream(storeName);
	}
	/**
	 * Creates an input stream to read from the attachment store.
	 * 
	 * @param uid the unique identifier of the message
	 * @param attachmentName the name of the attachment
	 * @return the stream to read from
	 */
	public static AttachmentInputStream createInputStream(String uid, String attachmentName) {
		String storeName = attachmentStoreName(uid, attachmentName);
		return new AttachmentInputStream(storeName);
	}
	/**
	 * Gets the unique name for the store. 
	 * 
	 * @param uid the unique identifier of the message
	 * @param attachmentName the name of the attachment
	 * @return the store name for this attachment
	 */
	private static String attachmentStoreName (String uid, String attachmentName) {
		// Evict parses this exact layout, so both must change together. Names depend only on
		// hashes, so different inputs with equal hashes share a store.
		return new StringBuffer()
			.append("ATTACH")
			.append('_')
			.append(Integer.toHexString(uid.hashCode()))
			.append('_')
			.append(Integer.toHexString(attachmentName.hashCode()))
			.toString();
	}
	
	/**
	 * Clears the cache.
	 */
	public static synchronized void clear () {
		if (instance != null) {
			RecordEnumeration renum = instance.store.enumerateRecords();
			int count = renum.numRecords();
			try {
				while (renum.hasNextElement()) {
					instance.store.delete(renum.nextRecordId());
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			renum.destroy();
			if (count == 0) {
				// Dropping the instance makes the next getInstance rebuild the index from the
				// record store.
				instance.index = new Hashtable();
			}
			instance.store.closeStore(true);
			instance = null;
		}
		// Runs even with no instance, removing every attachment store.
		RecordCache.deleteAttachmentStores();
	}
	

	
}
