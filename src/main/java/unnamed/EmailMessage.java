package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// Referenced classes of package unnamed:
//			Record

public class EmailMessage
	implements Record
{

	/**
	 * Persisted record. Only the fields written in serialize survive a store round trip; body,
	 * mailbox, remoteId, sender, replyTo and snippet do not.
	 */
	public String id;
	public long date;
	public boolean seen;
	public String from;
	public String body;
	public String server;
	public String to;
	public String folder;
	public long timestamp;
	public String mailbox;
	public String remoteId;
	public byte flags;
	public long size;
	public String subject;
	public String sender;
	public byte attachmentCount;
	public String replyTo;
	public String snippet;

	public EmailMessage()
	{
		id = "";
		timestamp = -1L;
		mailbox = null;
		server = "";
		from = "";
		folder = "";
		subject = "";
		body = "";
		to = "";
		remoteId = "";
		sender = "";
		replyTo = "";
		snippet = "";
		date = System.currentTimeMillis();
		// Replaces the empty id with "NEW_EMAIL" plus the clock, so two messages made in the same
		// millisecond get equal ids and compare equal.
		id = (new StringBuffer()).append("NEW_EMAIL").append(System.currentTimeMillis()).toString();
	}

	/**
	 * No separator between id and date, so id "a1" with date 23 gives the same key as id "a" with
	 * date 123.
	 */
	public final String getKey()
	{
		return (new StringBuffer()).append(id).append(date).toString();
	}

	public final boolean hasNoRemoteId()
	{
		return remoteId == null || remoteId.length() == 0;
	}

	public boolean isValidType()
	{
		return flags == 0 || flags == 1;
	}

	public String toString()
	{
		return (new StringBuffer()).append("id: ").append(id).append(" server: ").append(server).append(" from: ").append(from).append(" date: ").append(date).append(" subject: ").append(subject).append(" to: ").append(to).append(" body: ").append(body).toString();
	}

	/**
	 * Equality is by id alone.
	 */
	public boolean equals(Object obj)
	{
		boolean flag = false;
		if (obj instanceof EmailMessage)
			flag = ((EmailMessage)obj).id.equals(id);
		return flag;
	}

	/**
	 * Keeps only the low 32 bits of timestamp; -1 stays -1.
	 */
	public int getIdInt()
	{
		return (int)timestamp;
	}

	public String getTo()
	{
		return to;
	}

	/**
	 * Reads fields in exactly the order serialize writes them; changing either order corrupts
	 * stored records.
	 */
	public void deserialize(byte data[])
	{
		try {
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			id = datainputstream.readUTF();
			timestamp = datainputstream.readLong();
			seen = datainputstream.readBoolean();
			server = datainputstream.readUTF();
			from = datainputstream.readUTF();
			date = datainputstream.readLong();
			subject = datainputstream.readUTF();
			flags = datainputstream.readByte();
			size = datainputstream.readLong();
			// to and folder (then attachmentCount) must stay the last fields, since this fallback
			// only works when the stream ends before them.
			try {
				to = datainputstream.readUTF();
				folder = datainputstream.readUTF();
				// records stored before attachmentCount was kept end here
				if (datainputstream.available() > 0)
					attachmentCount = datainputstream.readByte();
			} catch (Exception exception) {
				// older records have no recipient and folder
				this.to = (String)SyncClient.getAccountNames().elementAt(0);
				this.folder = "Inbox";
			}
			datainputstream.close();
			bytearrayinputstream.close();
		} catch (Throwable throwable) {
			// Passes IOException and other checked exceptions through without a throws clause.
			throw rethrow(throwable);
		}
	}

	public byte[] serialize(int i)
		throws IOException
	{
		byte bytes[] = null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		// writeUTF throws on a null string and on a string over 65535 encoded bytes, so every
		// written field must be non-null and within that size.
		dataoutputstream.writeUTF(id);
		dataoutputstream.writeLong(timestamp);
		dataoutputstream.writeBoolean(seen);
		dataoutputstream.writeUTF(server);
		dataoutputstream.writeUTF(from);
		dataoutputstream.writeLong(date);
		dataoutputstream.writeUTF(subject);
		dataoutputstream.writeByte(flags);
		dataoutputstream.writeLong(size);
		dataoutputstream.writeUTF(to);
		dataoutputstream.writeUTF(folder);
		dataoutputstream.writeByte(attachmentCount);
		bytes = bytearrayoutputstream.toByteArray();
		dataoutputstream.close();
		bytearrayoutputstream.close();
		return bytes;
	}

	/**
	 * Splits s1 on commas, trims each entry, drops entries equal to s and rejoins the rest with ",
	 * ". ("b", "a, b,c") gives "a, c"; it returns null when nothing is left.
	 */
	public static String pickAddress(String s, String s1)
	{
		Vector vector = new Vector();
		for (Tokenizer tokenizer = new Tokenizer(s1, ","); tokenizer.hasMoreTokens();) {
			String s2 = tokenizer.nextToken().trim();
			if (!s2.equals(s))
				vector.addElement(s2);
		}

		int i = vector.size();
		String s3;
		if (i > 1) {
			StringBuffer stringbuffer = new StringBuffer(s1.length());
			for (int j = 0; j < i - 1; j++) {
				stringbuffer.append((String)vector.elementAt(j));
				stringbuffer.append(", ");
			}

			stringbuffer.append(vector.lastElement());
			s3 = stringbuffer.toString();
		} else
		if (i == 1)
			s3 = (String)vector.elementAt(0);
		else
			s3 = null;
		return s3;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}
}
