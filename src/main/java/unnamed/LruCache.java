/*
 * A size-bounded cache of named values, ordered from least to most recently used and shared
 * through one static instance. put appends an entry and evicts from the front until the running
 * total fits maxSize. get moves a hit to the back. Both methods synchronize on the cache.
 */
package unnamed;

import java.util.Vector;

public final class LruCache {
	private Vector entries;
	/**
	 * This starts at 0, so until setMaxSize is called any put with a positive size triggers
	 * eviction.
	 */
	private int maxSize;
	private int currentSize;
	private static final LruCache instance = new LruCache();

	public static LruCache getInstance() {
		return instance;
	}

	public final void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public final int getMaxSize() {
		return this.maxSize;
	}

	public LruCache() {
		this.entries = new Vector();
		this.currentSize = 0;
	}

	public final synchronized Object get(String key) {
		Object value = null;
		boolean found = false;
		int index = 0;
		int count = this.entries.size();

		while(index < count && !found) {
			found = key.equals(((NamedValue)this.entries.elementAt(index++)).name);
		}

		// After the loop, index is one past the match. For example, a match at position 2 leaves
		// 3, and the decrement below gives 2. A miss resets index to 0, so the decrement gives -1.
		if(!found) {
			index = 0;
		}

		// A hit moves to the end, so the least recently used entry stays first.
		if((index -= 1) >= 0) {
			NamedValue entry = (NamedValue)this.entries.elementAt(index);
			this.entries.removeElementAt(index);
			this.entries.addElement(entry);
			value = entry.value;
		}

		return value;
	}

	/**
	 * Duplicate keys are not replaced: a second put adds another entry, and get returns the
	 * earlier one.
	 */
	public final synchronized void put(String key, Object value, int size) {
		this.entries.addElement(new NamedValue(key, value, size));
		this.currentSize += size;
		if(this.currentSize > this.maxSize) {
			while(this.currentSize > this.maxSize && this.entries.size() > 0) {
				NamedValue evicted = (NamedValue)this.entries.firstElement();
				this.entries.removeElementAt(0);
				this.currentSize -= evicted.tag;
			}
		}

	}
}
