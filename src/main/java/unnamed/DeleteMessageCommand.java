/*
 * Marks one message as deleted through a SyncClient and stores itself as a record holding the
 * parent's fields, a "d" tag, then the key, so read must consume exactly the order write produces.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DeleteMessageCommand
 extends SortableRecord {
	
	private String key = null;
	
	/**
	 * Constructor.
	 */
    public DeleteMessageCommand() {
    	
    }
    
	/**
	 * Constructor.
	 */
    public DeleteMessageCommand(String key) {
    	this.key = key;
    }
    
	
    /**
     * Processes this command.
	 */
     public final boolean process(SyncClient connection) {
		try {
			connection.markMessageDeleted(this.key);
		}catch (CodedException e) {
			// Only codes 63 and 62 propagate; any other coded failure is swallowed and the command
			// still reports success.
			if (e.code == 63 || e.code == 62) {
				throw e;
			}
		}
		return true;
	}

	
	public final void read(DataInputStream in) {
		try {
			super.read(in);
			// The tag is read only to advance past it.
			in.readUTF(); // tag (discard)
			this.key = in.readUTF();  // key
		}catch (Throwable t) {
			// Stream errors escape unchecked.
			throw sneakyThrow(t);
		}
	}

	
	public final void write(DataOutputStream out) {
		try {
			super.write(out);
			out.writeUTF("d"); // tag
			out.writeUTF(this.key);
		}catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows the given throwable unchanged, without declaring checked exceptions.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
