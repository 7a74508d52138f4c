/*
 * Writes one buffer of an RmsOutputStream as a new record in its RecordStore when run. On failure
 * it sets the stream's error flag and closes and deletes the store. The stream's lock is released
 * in every case.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class RecordWriter implements Runnable
{
	private byte index;
	private int length;
	private final RmsOutputStream writer;
	
	public RecordWriter(RmsOutputStream writer, byte index, int length)
	{
		this.writer = writer;
		this.index = index;
		this.length = length;
	}
	
	public final void run()
	{
		try
		{
			writer.recordStore.addRecord(writer.buffers[ index ], 0, length);
		} catch (Exception e)
		{
			e.printStackTrace();
			writer.hasError = true;
			
			try
			{
			writer.recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(writer.storeName);
			} catch (Exception e2) { }
		} finally
		{
			writer.lock.release();
		}
	}
}
