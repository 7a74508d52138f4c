/*
 * Stored form of an email: it copies an EmailMessage's fields, adds a record id and extended
 * fields, and turns itself into bytes with DataOutputStream. fromBytes reads back, in stream
 * order, only the leading fields up to the int record id. The extended fields and attachments that
 * follow are left at their constructor defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class MessageRecord extends EmailMessage {

	/**
	 * -1 means no record id has been assigned yet.
	 */
	public int recordId;

	// Extended fields...
	public byte priority;

	public String subject2;

	public String body2;

	public String sender2;

	public boolean read;

	public Vector attachments;

	public byte status;

	public MessageRecord() {
		this.recordId = -1;
		// Empty strings rather than null keep toBytes working, since DataOutputStream.writeUTF
		// throws on a null string.
		this.subject2 = "";
		this.body2 = "";
		this.sender2 = "";
		this.read = false;
		this.attachments = null;
		this.status=-2;
	}

	public MessageRecord(EmailMessage email, Vector attachments) {
		this();
		this.key = email.key;
		this.timestamp = email.timestamp;
		this.deleted = email.deleted;
		this.server = email.server;
		this.from = email.from;
		// date is set to the time of the copy, not taken from the source message.
		this.date = System.currentTimeMillis();
		this.subject = email.subject;
		this.flags = email.flags;
		this.size = email.size;
		this.body = email.body;
		this.to = email.to;
		this.remoteId = email.remoteId;
		this.mailbox = email.mailbox;
		this.attachments = attachments;
		this.folder = email.folder;
		
	}

	public final String getTo() {
		return body2;
	}

	public final int getRecordId() {
		return recordId;
	}

	public final void fromBytes(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			this.key = dis.readUTF();
			this.timestamp = dis.readLong();
			this.deleted = dis.readBoolean();
			this.server = dis.readUTF();
			this.from = dis.readUTF();
			this.date = dis.readLong();
			this.subject = dis.readUTF();
			this.flags = dis.readByte();
			this.size = dis.readLong();
			this.to = dis.readUTF();
			this.folder = dis.readUTF();
			this.body2 = dis.readUTF();
			this.recordId = dis.readInt();
			dis.close();
			bais.close();
		} catch (Throwable t) {
			// Any failure, including a checked IOException from a truncated array, leaves here
			// unchecked through rethrow.
			throw rethrow(t);
		}
	}
	

	public final byte[] toBytes(int recordId) throws IOException {
		// Passing -1 keeps the current recordId. Any other value replaces it before it is written.
		this.recordId = (recordId == -1) ? this.recordId : recordId;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(this.key);
		dos.writeLong(recordId);
		dos.writeBoolean(this.deleted);
		dos.writeUTF(this.server);
		dos.writeUTF(this.from);
		dos.writeLong(this.date);
		dos.writeUTF(this.subject);
		dos.writeByte(this.flags);
		dos.writeLong(this.size);
		dos.writeUTF(this.to);
		dos.writeUTF(this.folder);
		dos.writeUTF(this.body2);
		dos.writeInt(this.recordId);

		// Extended fields
		dos.writeUTF(this.body);
		dos.writeUTF(this.remoteId);
		dos.writeUTF(this.mailbox);
		dos.writeByte(this.priority);
		dos.writeUTF(this.subject2);
		dos.writeUTF(this.sender2);
		dos.writeBoolean(this.read);
		// The attachment count is written even when the vector is null (as 0), so a reader always
		// finds it. Each element must be an ImageAttachment, or the cast throws.
		dos.writeInt((this.attachments != null) ? this.attachments.size() : 0);
		if (this.attachments != null) {			
			Enumeration en = this.attachments.elements();
			while (en.hasMoreElements()) {
				ImageAttachment attachment = (ImageAttachment) en.nextElement();
				dos.writeUTF(attachment.name);
				dos.writeUTF(attachment.mime.getValue());
				dos.writeInt(attachment.data.length);
				dos.write(attachment.data, 0, attachment.data.length);
			}
		}
		dos.writeByte(this.status);
		// writeUTF throws UTFDataFormatException for any string over 65535 encoded bytes, such as
		// a long body.
		byte[] result = baos.toByteArray();
		dos.close();
		baos.close();
		return result;
	}

	public final boolean isValidStatus() {
		return false;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception passes through unchanged. The
		// RuntimeException return type only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
