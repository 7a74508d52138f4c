package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads, rewrites and deletes MailRecord records by record id; every method opens the store and
 * closes it again in finally.
 */
public final class EntryStore
extends RecordIndex {

	public EntryStore(String name) {
		super(name);
	}

	protected final EmailMessage newRecord() {
		return new MailRecord();
	}


	public final synchronized void loadEntry(MailRecord entry) {
		try {
			openStore();
			byte[] data = this.recordStore.getRecord(entry.recordId);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream d = new DataInputStream(bais);
			// A non-empty leading string is the id of an older record. Pinning oldRelease to
			// "1.2.3" keeps it from comparing greater below, so such records skip the location
			// byte and use the name/type/size attachment layout.
			String oldRelease = d.readUTF();
			if (!StringUtils.hasNumericPrefix(oldRelease)) {
				entry.id = oldRelease;
				oldRelease = "1.2.3";
			}else {
				entry.id = d.readUTF();
			}
			// Field order must match what MailRecord.serialize writes; any change here needs the same
			// change there.
			entry.timestamp = d.readLong();
			entry.seen = d.readBoolean();
			entry.server = d.readUTF();
			entry.from = d.readUTF();
			entry.date = d.readLong();
			entry.subject = d.readUTF();
			entry.flags = d.readByte();
			entry.size = d.readLong();
			entry.to = d.readUTF();
			entry.folder = d.readUTF();
			if (StringUtils.compare(oldRelease, "1.2.3") > 0) {
				entry.attachmentCount = d.readByte();
			}
			entry.subject2 = d.readUTF();
			entry.recordId = d.readInt();
			entry.body = d.readUTF();
			entry.replyTo = d.readUTF();
			entry.snippet = d.readUTF();
			entry.priority = d.readByte();
			entry.sender = d.readUTF();
			entry.recipient = d.readUTF();
			entry.read = d.readBoolean();
			int numAttachments = d.readInt();
			// The Vector is only created for a positive count. With zero, both loops are skipped
			// and setAttachmentType gets whatever attachments already held.
			if (numAttachments > 0) {
				entry.attachments = new Vector(numAttachments);
			}
			if (StringUtils.compare(oldRelease, "1.2.3") > 0) {
				for (int i = 0; i < numAttachments; i++) {
					String className = d.readUTF();
					Persistable persistable;
					try {
						persistable = (Persistable)Class.forName(className).newInstance();
					}catch (Exception e) {
						// CodedException is unchecked, so the outer handler catches this and turns
						// it into code 64.
						throw new CodedException((byte) 1);
					}
					// Reads from bais directly; DataInputStream keeps no buffer of its own, so d
					// and bais stay at the same position.
					persistable.readFrom(bais);
					entry.attachments.addElement(persistable);
				}
			}else {
				for (int i = 0; i < numAttachments; i++) {
					byte[] attcontent;
					String attname = d.readUTF();
					String atttype = d.readUTF();
					int attsize = d.readInt();
					attcontent = new byte[attsize];
					d.read(attcontent, 0, attsize);
					entry.attachments.addElement(new ImageAttachment(attcontent, atttype, attname));
				}
			}
			// The trailing flag byte may be absent; records without it get -2.
			try {
				entry.status = d.readByte();
			}catch (Exception e) {
				entry.status = -2;
			}
			entry.setAttachmentType(entry.attachments);
			d.close();
			bais.close();
		}catch (Exception error) {
			throw new CodedException((byte) 64);
		}finally {
			this.closeStore();
		}
	}


	public final synchronized int count() {
		// Returns -1 when the store cannot be opened or counted.
		int count = -1;
		try {
			this.openStore();
			count = this.recordStore.getNumRecords();
		}catch (Exception e) {
		}finally {
			this.closeStore();
		}
		return count;
	}


	public final synchronized Vector loadEntries(int start, int end) {
		Vector entries = new Vector();
		try {
			// keeps the IOException handler reachable; the calls below declare no checked exceptions
			if (false) {
				throw (IOException) null;
			}
			// Raw record bytes are replaced in place by MailRecord objects, so the returned Vector
			// holds MailRecords.
			entries = this.readRawRecords(start, end);
			int total = entries.size();
			for (int i = 0; i < total; i++) {
				MailRecord entry = new MailRecord();
				entry.deserialize((byte[])entries.elementAt(i));
				entries.setElementAt(entry, i);
			}
			return entries;
		}catch (IOException e) {
			throw new CodedException((byte) 1);
		}
	}


	public final synchronized void saveEntry(MailRecord entry) {
		try {
			openStore();
			// Stamped before serializing so the stored bytes carry the new save time.
			entry.date = System.currentTimeMillis();
			int recordId = entry.recordId;
			byte[] data = entry.serialize(recordId);
			this.recordStore.setRecord(recordId, data, 0, data.length);
		}catch (Exception e) {
			throw new CodedException((byte) 64);
		}finally {
			closeStore();
		}
	}


	public final synchronized void deleteMatching(Vector msgs) {
		try {
			openStore();
			MailRecord entry;
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements()) {
				entry = (MailRecord)msgEnum.nextElement();
				if (entry.attachments != null) {
					Enumeration attEnum = entry.attachments.elements();
					while (attEnum.hasMoreElements()) {
						attEnum.nextElement();
					}
				}
				// A failure partway leaves records deleted up to that point.
				this.recordStore.deleteRecord(entry.recordId);
			}
		}catch (Exception e) {
			throw new CodedException((byte) 64);
		}finally {
			closeStore();
		}
	}

}
