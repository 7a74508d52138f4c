/*
 * Reads and writes message records in the record store inherited from RecordIdCache. Each method
 * calls ensureOpen first and close in a finally block, so the store is open only for the length of
 * one call, even when it fails. loadRecord decodes a stored record field by field into a
 * MessageRecord, and saveRecord serializes one back under the same id. getRecords gets raw byte
 * arrays from loadRecords and parses each into a MessageRecord.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class RecordPersistence extends RecordIdCache {
	
	public RecordPersistence(String name) {
		super(name);
	}

	/**
	 * Uses message.id to find the record, then overwrites it with the id stored inside the record.
	 * The order of reads is the record layout, so it must match the bytes that
	 * MessageRecord.serialize produces.
	 */
	public final synchronized void loadRecord(MessageRecord message) {
		try {
			ensureOpen();
			byte[] data = this.recordStore.getRecord(message.id);
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);
			message.uid = in.readUTF();
			message.date = in.readLong();
			message.seen = in.readBoolean();
			message.subject = in.readUTF();
			message.from = in.readUTF();
			message.timestamp = in.readLong();
			message.to = in.readUTF();
			message.priority = in.readByte();
			message.size = in.readLong();
			message.cc = in.readUTF();
			message.bcc = in.readUTF();
			message.replyTo = in.readUTF();
			message.id = in.readInt();
			message.folder = in.readUTF();
			message.contentType = in.readUTF();
			message.charset = in.readUTF();
			message.status = in.readByte();
			message.body = in.readUTF();
			message.preview = in.readUTF();
			message.flagged = in.readBoolean();
			// A count of zero or less leaves message.attachments unchanged and skips the loop.
			int count = in.readInt();
			if (count > 0) {
				message.attachments = new Vector(count);
			}
			for (int i = 0; i < count; i++) {
				String name = in.readUTF();
				String type = in.readUTF();
				int length = in.readInt();
				byte[] content = new byte[length];
				in.read(content, 0, length);
				message.attachments.addElement(new Attachment(content, name, type));
			}
			try {
				// A record that ends before this byte gets a syncState of -2 instead of failing
				// the whole load.
				message.syncState = in.readByte();
			} catch (Exception e) {
				// the last field may be missing from the record
				message.syncState = -2;
			}
			in.close();
			bytes.close();
		} catch (Exception e) {
			// Any read or store error is reported as code 64, and close still runs in the finally
			// block.
			throw new LocalizedException((byte) 64);
		} finally {
			close();
		}
	}

	public final synchronized int count() {
		try {
			ensureOpen();
			return recordStore.getNumRecords();
		} catch (Exception e) {
			// Returns -1, not an exception, when the store cannot be opened or counted.
			return -1;
		} finally {
			close();
		}
	}

	/**
	 * Returns the records for the given offset and limit, parsed into
	 * MessageRecord objects.
	 * 
	 * @param offset index of the first record
	 * @param limit maximum number of records
	 * @return vector of records
	 */
	public final synchronized Vector getRecords(int offset, int limit) {
		Vector tmp = new Vector();
		try {
			tmp = loadRecords(offset, limit);
			
			// materialize record stubs
			for (int i = 0, size = tmp.size(); i < size; i++) {
				MessageRecord record = new MessageRecord();
				record.parse((byte[])tmp.elementAt(i));
				tmp.setElementAt(record, i);
			}
		} catch (IOException e) {
			throw new LocalizedException((byte) 1);
		}
		return tmp;
	}
	
	public final synchronized void saveRecord(MessageRecord message) {
		try {
			ensureOpen();
			// The timestamp is set before serializing, so the stored value is the time of this
			// save.
			message.timestamp = System.currentTimeMillis();
			byte[] data = message.serialize(message.id);
			recordStore.setRecord(message.id, data, 0, data.length);
		} catch (Exception e) {
			throw new LocalizedException((byte) 64);
		} finally {
			close();
		}
	}
	
	public final synchronized void removeRecords(Vector messages) {
		try {
			ensureOpen();
			Enumeration e = messages.elements();
			while (e.hasMoreElements()) {
				MessageRecord message = (MessageRecord) e.nextElement();
				// The first failed delete stops the loop, and records deleted before it stay
				// deleted.
				recordStore.deleteRecord(message.id);
			}
		} catch (Exception e) {
			throw new LocalizedException((byte) 64);
		} finally {
			close();
		}
	}
}
