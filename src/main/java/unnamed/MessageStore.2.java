package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads, rewrites and deletes Message records by record id; every method opens the store and
 * closes it again in finally.
 */
public final class MessageStore
extends RecordStoreBase {

	public MessageStore(String name) {
		super(name);
	}


	public final synchronized void loadEntry(Message entry) {
		try {
			open();
			byte[] data = this.store.getRecord(entry.recordId);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream d = new DataInputStream(bais);
			// A non-empty leading string is the id of an older record. Pinning oldRelease to
			// "1.2.3" keeps it from comparing greater below, so such records skip the location
			// byte and use the name/type/size attachment layout.
			String oldRelease = d.readUTF();
			if (!StringUtil.isEmpty(oldRelease)) {
				entry.id = oldRelease;
				oldRelease = "1.2.3";
			}else {
				entry.id = d.readUTF();
			}
			// Field order must match what Message.serialize writes; any change here needs the same
			// change there.
			entry.timestamp = d.readLong();
			entry.contentMissing = d.readBoolean();
			entry.from = d.readUTF();
			entry.sender = d.readUTF();
			entry.lastSaved = d.readLong();
			entry.label = d.readUTF();
			entry.flags = d.readByte();
			entry.sentTime = d.readLong();
			entry.cc = d.readUTF();
			entry.bcc = d.readUTF();
			if (StringUtil.compareVersions(oldRelease, "1.2.3") > 0) {
				entry.locationDetectionTypes1 = d.readByte();
			}
			entry.subject = d.readUTF();
			entry.recordId = d.readInt();
			entry.summary = d.readUTF();
			entry.folder = d.readUTF();
			entry.note = d.readUTF();
			entry.priority = d.readByte();
			entry.replyTo = d.readUTF();
			entry.to = d.readUTF();
			entry.read = d.readBoolean();
			int numAttachments = d.readInt();
			// The Vector is only created for a positive count. With zero, both loops are skipped
			// and attachAll gets whatever attachments already held.
			if (numAttachments > 0) {
				entry.attachments = new Vector(numAttachments);
			}
			if (StringUtil.compareVersions(oldRelease, "1.2.3") > 0) {
				for (int i = 0; i < numAttachments; i++) {
					String className = d.readUTF();
					Persistable persistable;
					try {
						persistable = (Persistable)Class.forName(className).newInstance();
					}catch (Exception e) {
						// AppException is unchecked, so the outer handler catches this and turns
						// it into code 64.
						throw new AppException((byte) 1);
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
					entry.attachments.addElement(new Attachment(attcontent, attname, atttype));
				}
			}
			// The trailing flag byte may be absent; records without it get -2.
			try {
				entry.attachmentFlag = d.readByte();
			}catch (Exception e) {
				entry.attachmentFlag = -2;
			}
			entry.attachAll(entry.attachments);
			d.close();
			bais.close();
		}catch (Exception error) {
			throw new AppException((byte) 64);
		}finally {
			this.close();
		}
	}


	public final synchronized int count() {
		// Returns -1 when the store cannot be opened or counted.
		int count = -1;
		try {
			this.open();
			count = this.store.getNumRecords();
		}catch (Exception e) {
		}finally {
			this.close();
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
			// Raw record bytes are replaced in place by Message objects, so the returned Vector
			// holds Messages.
			entries = this.readRawRecords(start, end);
			int total = entries.size();
			for (int i = 0; i < total; i++) {
				Message entry = new Message();
				entry.deserialize((byte[])entries.elementAt(i));
				entries.setElementAt(entry, i);
			}
			return entries;
		}catch (IOException e) {
			throw new AppException((byte) 1);
		}
	}


	public final synchronized void saveEntry(Message entry) {
		try {
			open();
			// Stamped before serializing so the stored bytes carry the new save time.
			entry.lastSaved = System.currentTimeMillis();
			int recordId = entry.recordId;
			byte[] data = entry.serialize(recordId);
			this.store.setRecord(recordId, data, 0, data.length);
		}catch (Exception e) {
			throw new AppException((byte) 64);
		}finally {
			close();
		}
	}


	public final synchronized void deleteMatching(Vector msgs) {
		try {
			open();
			Message entry;
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements()) {
				entry = (Message)msgEnum.nextElement();
				if (entry.attachments != null) {
					Enumeration attEnum = entry.attachments.elements();
					while (attEnum.hasMoreElements()) {
						attEnum.nextElement();
					}
				}
				// A failure partway leaves records deleted up to that point.
				this.store.deleteRecord(entry.recordId);
			}
		}catch (Exception e) {
			throw new AppException((byte) 64);
		}finally {
			close();
		}
	}

}
