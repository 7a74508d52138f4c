package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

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
		boolean equal = false;
		if (obj instanceof EmailMessage)
			equal = ((EmailMessage)obj).id.equals(id);
		return equal;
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
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(byteIn);
			id = in.readUTF();
			timestamp = in.readLong();
			seen = in.readBoolean();
			server = in.readUTF();
			from = in.readUTF();
			date = in.readLong();
			subject = in.readUTF();
			flags = in.readByte();
			size = in.readLong();
			// to and folder (then attachmentCount) must stay the last fields, since this fallback
			// only works when the stream ends before them.
			try {
				to = in.readUTF();
				folder = in.readUTF();
				// records stored before attachmentCount was kept end here
				if (in.available() > 0)
					attachmentCount = in.readByte();
			} catch (Exception exception) {
				// older records have no recipient and folder
				this.to = (String)SyncClient.getAccountNames().elementAt(0);
				this.folder = "Inbox";
			}
			in.close();
			byteIn.close();
		} catch (Throwable throwable) {
			// Passes IOException and other checked exceptions through without a throws clause.
			throw rethrow(throwable);
		}
	}

	public byte[] serialize(int recordId)
		throws IOException
	{
		byte bytes[] = null;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteOut);
		// writeUTF throws on a null string and on a string over 65535 encoded bytes, so every
		// written field must be non-null and within that size.
		out.writeUTF(id);
		out.writeLong(timestamp);
		out.writeBoolean(seen);
		out.writeUTF(server);
		out.writeUTF(from);
		out.writeLong(date);
		out.writeUTF(subject);
		out.writeByte(flags);
		out.writeLong(size);
		out.writeUTF(to);
		out.writeUTF(folder);
		out.writeByte(attachmentCount);
		bytes = byteOut.toByteArray();
		out.close();
		byteOut.close();
		return bytes;
	}

	/**
	 * Splits addresses on commas, trims each entry, drops entries equal to excluded and rejoins the
	 * rest with ", ". ("b", "a, b,c") gives "a, c"; it returns null when nothing is left.
	 */
	public static String pickAddress(String excluded, String addresses)
	{
		Vector kept = new Vector();
		for (Tokenizer tokenizer = new Tokenizer(addresses, ","); tokenizer.hasMoreTokens();) {
			String address = tokenizer.nextToken().trim();
			if (!address.equals(excluded))
				kept.addElement(address);
		}

		int count = kept.size();
		String result;
		if (count > 1) {
			StringBuffer buf = new StringBuffer(addresses.length());
			for (int j = 0; j < count - 1; j++) {
				buf.append((String)kept.elementAt(j));
				buf.append(", ");
			}

			buf.append(kept.lastElement());
			result = buf.toString();
		} else
		if (count == 1)
			result = (String)kept.elementAt(0);
		else
			result = null;
		return result;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}
}
