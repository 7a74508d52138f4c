/*
 * Describes a queued entry that removes one named item through MailClient when applied. It is
 * stored as the parent's fields, then a "d" tag, then the name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StringRecord2 extends RecordEntry {

	private String name = null;
	
	public StringRecord2() {};
	
	public StringRecord2(String name) {
		this.name = name;
	}

	public final boolean apply(MailClient mailClient) {
			try {
				mailClient.remove(name);
			} catch (LocalizedException e) {
				// Codes 63 and 62 propagate, all other LocalizedExceptions are swallowed, so apply
				// reports success.
				if (e.code == 63 || e.code == 62) {
					throw e;
				}
			}
			return true;
	}
	
	public final void readFrom(DataInputStream in) {
	    try {
	        super.readFrom(in);
	        // Skips the "d" tag that writeTo puts before the name.
	        in.readUTF();
	        this.name = in.readUTF();
	    } catch (Throwable t) {
	        throw rethrow(t);
	    }
	}
	
	public final void writeTo(DataOutputStream out) {
	    try {
	        super.writeTo(out);
	        out.writeUTF("d");
	        out.writeUTF(name);
	    } catch (Throwable t) {
	        throw rethrow(t);
	    }
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
