/*
 * Represents a file attachment by its file URL. It opens one read-only FileConnection on first use
 * and reuses it for the stream, the size and the name. Persistence writes and reads only the
 * attachment id and the URL, so a restored object connects again when it is next used. Connection
 * failures become CodedException code 70, and a URL that names a directory gives code 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileAttachment implements Persistable {

	private FileConnection connection = null;
	private String url = null;

	private static int counter = 0;
	private String attachmentId;
	
	public FileAttachment() {

	}
	
	public FileAttachment(String url) {
		// Ids come from a static counter shared by all instances, so the first two attachments
		// built from a URL get ATTACH_0 and ATTACH_1. Ids restored by readFrom do not advance the
		// counter.
		this.attachmentId = "ATTACH_" + counter++;
		this.url = url;
	}
	
	public final InputStream openStream() {
		try {
			return openConnection().openInputStream();
		} catch (IOException e) {
			throw new CodedException((byte) 70);
		}
	}

	public final long getSize() {
		try {
			return openConnection().fileSize();
		} catch (IOException e) {
			throw new CodedException((byte) 70);
		}
	}

	public final String getName() {
		return openConnection().getName();
	}

	public final String getType() {
		return this.attachmentId;
	}

	/**
	 * Reads the attachment id and the file URL.
	 */
	public final void readFrom(InputStream in) throws IOException {
		final DataInputStream din = new DataInputStream(in);
		this.attachmentId = din.readUTF();
		url = din.readUTF();
	}
	
	public final void writeTo(OutputStream out) throws IOException {
		final DataOutputStream dos = new DataOutputStream(out);
		dos.writeUTF(attachmentId);
		// The stored file URL is written; no connection needs to be open.
		dos.writeUTF(url);
	}
	
	public final void display(ScreenManager parent) {
		// file attachments are not displayed
	}
	
	private FileConnection openConnection() {
		if (connection == null) {
			try {
				final FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
				// A directory connection is closed before the throw and is never cached, so each
				// later call tries again and fails again.
				if(fc.isDirectory()){
					fc.close();
					throw new CodedException((byte) 1);
				}
				connection = fc;
			} catch (IOException e) {
				throw new CodedException((byte) 70);
			}
		}
		return connection;
	}
}
