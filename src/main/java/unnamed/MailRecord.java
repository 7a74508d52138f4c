/*
 * A stored mail record built on EmailMessage, with conversion to and from a byte array. The copy
 * constructor takes the message fields plus a vector of Persistable parts and stamps date with the
 * current time. It computes size from the body bytes plus the part sizes and classifies voice-mail
 * parts into attachmentCount. serialize writes a version string followed by every field and each
 * part; deserialize reads only the leading portion back.
 */
package unnamed;

import com.quasalio.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class MailRecord extends EmailMessage {
	/**
	 * -1 means no record id has been assigned; serialize keeps the current value when passed -1.
	 */
	public int recordId;
	public byte priority;
	public String sender;
	public String subject2;
	public String recipient;
	public boolean read;
	public Vector attachments;
	/**
	 * The default of -2 is written as the final byte of serialize's output.
	 */
	public byte status;

	public MailRecord() {
		this.recordId = -1;
		this.sender = "";
		this.subject2 = "";
		this.recipient = "";
		this.read = false;
		this.attachments = null;
		this.status = -2;
	}

	public MailRecord(EmailMessage message, Vector parts) {
		this.recordId = -1;
		this.sender = "";
		this.subject2 = "";
		this.recipient = "";
		this.read = false;
		this.attachments = null;
		this.status = -2;
		this.id = message.id;
		this.timestamp = message.timestamp;
		this.seen = message.seen;
		this.server = message.server;
		this.from = message.from;
		// The date is set to the current time, not copied from the message.
		this.date = System.currentTimeMillis();
		this.subject = message.subject;
		this.flags = message.flags;
		this.body = message.body;
		this.to = message.to;
		this.replyTo = message.replyTo;
		this.snippet = message.snippet;
		this.attachments = parts;
		// Size is the body length in the platform's default encoding plus each part's getSize. A
		// null vector adds 0.
		this.size = (long)this.body.getBytes().length + totalSize(this.attachments);
		this.attachmentCount = message.attachmentCount;
		// This runs after attachmentCount is copied, so it only classifies parts when the
		// message's count was 0.
		this.setAttachmentType(this.attachments);
		this.folder = message.folder;
	}

	public final String getTo() {
		return this.subject2;
	}

	public final int getId() {
		return this.recordId;
	}

	/**
	 * The first string is a version, or in records without one the id. Such records are read
	 * as version 1.2.3, so attachmentCount is read only for later versions. Reading stops at recordId;
	 * body and later fields stay as they are. Failures propagate unwrapped through rethrow.
	 */
	public final void deserialize(byte[] data) {
		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream input;
			String version;
			// A first string with a numeric prefix is taken as a version, and the id follows it;
			// otherwise that string is the id itself.
			if(StringUtils.hasNumericPrefix(version = (input = new DataInputStream(bytes)).readUTF())) {
				this.id = input.readUTF();
			} else {
				this.id = version;
				version = "1.2.3";
			}

			this.timestamp = input.readLong();
			this.seen = input.readBoolean();
			this.server = input.readUTF();
			this.from = input.readUTF();
			this.date = input.readLong();
			this.subject = input.readUTF();
			this.flags = input.readByte();
			this.size = input.readLong();
			this.to = input.readUTF();
			this.folder = input.readUTF();
			if(StringUtils.compare(version, "1.2.3") > 0) {
				this.attachmentCount = input.readByte();
			}

			this.subject2 = input.readUTF();
			this.recordId = input.readInt();
			input.close();
			bytes.close();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Field order must match deserialize up to recordId. The timestamp slot receives recordId. The
	 * field recordId is replaced unless the argument is -1.
	 */
	public final byte[] serialize(int recordId) throws IOException {
		// Size is recomputed before writing, so it reflects the current body and parts.
		this.size = (long)this.body.getBytes().length + totalSize(this.attachments);
		this.recordId = recordId == -1?this.recordId:recordId;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output;
		(output = new DataOutputStream(bytes)).writeUTF(Midlet.midletVersion);
		output.writeUTF(this.id);
		output.writeLong((long)recordId);
		output.writeBoolean(this.seen);
		output.writeUTF(this.server);
		output.writeUTF(this.from);
		output.writeLong(this.date);
		output.writeUTF(this.subject);
		output.writeByte(this.flags);
		output.writeLong(this.size);
		output.writeUTF(this.to);
		output.writeUTF(this.folder);
		output.writeByte(this.attachmentCount);
		output.writeUTF(this.subject2);
		output.writeInt(this.recordId);
		output.writeUTF(this.body);
		output.writeUTF(this.replyTo);
		output.writeUTF(this.snippet);
		output.writeByte(this.priority);
		output.writeUTF(this.sender);
		output.writeUTF(this.recipient);
		output.writeBoolean(this.read);
		// The part count comes first; each part then contributes its class name followed by its
		// own bytes.
		output.writeInt(this.attachments != null?this.attachments.size():0);
		if(this.attachments != null) {
			Enumeration elements = this.attachments.elements();

			while(elements.hasMoreElements()) {
				Persistable part = (Persistable)elements.nextElement();
				output.writeUTF(part.getClass().getName());
				// The part writes to the byte stream directly, not through output.
				// DataOutputStream does not buffer, so this keeps the bytes in order.
				part.writeTo(bytes);
			}
		}

		output.writeByte(this.status);
		byte[] result = bytes.toByteArray();
		output.close();
		bytes.close();
		return result;
	}

	public final boolean isValidType() {
		return false;
	}

	/**
	 * A null vector gives 0.
	 */
	private static long totalSize(Vector parts) {
		long total = 0L;
		if(parts != null) {
			Enumeration elements = parts.elements();

			while(elements.hasMoreElements()) {
				total += ((Persistable)elements.nextElement()).getSize();
			}
		}

		return total;
	}

	// 1: only voice mails, 2: voice mails mixed with other parts.
	public final void setAttachmentType(Vector parts) {
		// The loop stops once both kinds are seen. Parts with no voice mail leave the count at 0.
		if(parts != null && this.attachmentCount == 0) {
			Enumeration elements = parts.elements();
			boolean hasVoice = false;
			boolean hasOther = false;
			boolean both = false;

			while(elements.hasMoreElements() && !both) {
				if(elements.nextElement() instanceof VoiceMail) {
					hasVoice = true;
				} else {
					hasOther = true;
				}

				both = hasVoice && hasOther;
			}

			if(hasVoice) {
				if(hasOther) {
					this.attachmentCount = 2;
					return;
				}

				this.attachmentCount = 1;
			}
		}

	}

	/**
	 * The cast to T is unchecked and erased, so the original throwable, checked or not, leaves
	 * without being wrapped or declared. The return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
