/*
 * Keeps an array of a record store's ids ordered by each record's EmailMessage sort key, newest
 * key first. The array is rebuilt whenever the store's version differs from the one cached. With a
 * limit set, only the first maxRecords ids are kept and every record past them is deleted from the
 * store. idAt reads through an offset into this array and wraps when a limit is set.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public class RecordIdCache extends RecordStoreBase
{
	protected int[] ids;
	protected int offset;
	/**
	 * Starts at -1 so the first reload always rebuilds.
	 */
	protected int version = -1;
	/**
	 * -1 means no limit; any other value caps both the id array and the store's size.
	 */
	public int maxRecords = -1;

	public RecordIdCache(String storeName)
	{
		super(storeName);
	}

	public RecordIdCache(String storeName, int maxRecords)
	{
		super(storeName);
		this.maxRecords = maxRecords;
	}

	protected final void reload() throws RecordStoreException
	{
		try
		{
			int oldVersion;
			if ((oldVersion = store.getVersion()) != this.version ||
					this.ids == null)
			{
				// Slots past the stored records keep the value -1.
				this.ids = new int[this.maxRecords == -1
						? store.getNumRecords()
						: (this.maxRecords)];
				// Every record is parsed as an EmailMessage just to get its sort key, so the store
				// must hold only that record format.
				EmailMessage message = new EmailMessage();
				super.filled = 0;

				// clear ids
				for (int i = 0; i < this.ids.length; ++i)
				{
					this.ids[i] = -1;
				}

				// read ids and sort keys
				RecordEnumeration enu = store.enumerateRecords(null, null, false);
				long[] keys = new long[enu.numRecords()];
				int[] recordIds = new int[keys.length];
				int key = 0;
				while (enu.hasNextElement())
				{
					recordIds[key] = enu.nextRecordId();
					message.read(store.getRecord(recordIds[key]));
					keys[key] = message.sortKey();
					++key;
				}

				// bubble sort by key, descending
				int[] recordIds_ = recordIds;
				long[] keys_ = keys;
				boolean sorted = true;
				int len = keys_.length;
				// The flag actually means "a swap happened", so passes repeat until one pass swaps
				// nothing. Keys [3, 5, 1] end up as [5, 3, 1].
				while (sorted)
				{
					sorted = false;

					for (int i = 0; i < len - 1; ++i)
					{
						if (keys_[i] < keys_[i + 1])
						{
							sorted = true;
							long tmpKey = keys_[i];
							int tmpId = recordIds_[i];
							keys_[i] = keys_[i + 1];
							recordIds_[i] = recordIds_[i + 1];
							keys_[i + 1] = tmpKey;
							recordIds_[i + 1] = tmpId;
						}
					}
				}

				// use ids
				while (super.filled < keys.length &&
							 (this.maxRecords == -1 ||
								(this.maxRecords != -1 && super.filled < this.maxRecords)))
				{
					// The highest-keyed ids fill the array, up to the limit when there is one.
					ids[super.filled] = recordIds[super.filled];
					++super.filled;
				}
				
				this.offset = 0;

				// remove extra records
				for (int i = super.filled; i < recordIds.length; ++i)
				{
					// Records ranked below the limit are deleted for good.
					store.deleteRecord(recordIds[i]);
				}

				this.version = oldVersion;
			}
		}
		catch (RecordStoreException rse)
		{
			// A store failure while loading deletes the whole store before the exception is passed
			// on.
			deleteStore();
			throw rse;
		}
	}

	protected final int idAt(int i) throws RecordStoreException
	{
		// Every lookup checks the version first; the rebuild runs only when the version has
		// changed.
		reload();
		int index;
		if (this.maxRecords == -1)
		{
			index = this.offset + i;
		}
		else
		{
			// With a limit the index wraps around: offset 8 and i 3 with maxRecords 10 give slot
			// 1.
			index = (this.offset + i) % this.maxRecords;
		}

		return this.ids[index];
	}
}
