/*
 * An abstract POST transport on NetworkRequest: subclasses supply connection setup and the header
 * and body sending. send uploads each part as name, size and content separated by '|' bytes,
 * guarded by ConnectionWatchdog timers. Protected helpers parse a reply: readHeader skips past the
 * blank line, readContentLength reads digits up to '|', and copyBody streams a given length into a
 * ByteSink. All byte counts go to the shared static MonthlyTraffic, with writes counted as in and
 * reads as out.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class PostRequest extends NetworkRequest {
	protected String requestHeader;
	/**
	 * A static shared by every instance, so traffic from all transports adds up here.
	 */
	public static MonthlyTraffic traffic = new MonthlyTraffic();
	/** The transport built last (SyncClient builds one per client). */
	public static PostRequest instance;
	/**
	 * terminate clears this, so no progress updates follow termination.
	 */
	protected boolean reportProgress;

	static {
		new Boolean(true);
		new Boolean(false);
	}

	protected abstract void sendHeader(String request, int contentLength) throws IOException;

	protected abstract void sendBody(ByteSink target) throws IOException;

	protected abstract void prepareRequest();

	public PostRequest(String server, String user, String password, String path, long timeout, boolean reportProgress) {
		super("POST", server, user, password, timeout);
		this.reportProgress = reportProgress;
		instance = this;
		// The result is a request line followed by an empty header section. For path "/x" this
		// gives "POST /x HTTP/1.0\r\n\r\n".
		this.requestHeader = (new StringBuffer()).append("POST ").append(path).append(" ").append("HTTP/1.0").append("\r\n").append("\r\n").toString();
	}

	public void send(ByteSink target, String request, Persistable[] parts, boolean closeAfter) throws IOException {
		if(this.cancelled) {
			throw new IOException("Connection cancelled");
		} else {
			if(this.reportProgress) {
				TransferProgress.getInstance().complete();
			}

			try {
				// This cancels any earlier watchdog, such as the 180-second one left by a previous
				// send that kept the connection open.
				if(this.watchdog != null) {
					this.watchdog.cancel();
				}

				// Connection setup runs under its own 50-second watchdog, and only when not yet
				// connected.
				if(!this.connected) {
					this.watchdog = new ConnectionWatchdog(this, 50000L);
					this.prepareRequest();
					this.watchdog.cancel();
				}

				this.watchdog = new ConnectionWatchdog(this, this.timeout);
				// The declared length must match the bytes the loop below writes, so it uses the
				// same per-part layout.
				this.sendHeader(request, totalLength(parts));
				if(parts != null) {
					for(int i = 0; i < parts.length; ++i) {
						Persistable part = parts[i];
						this.writeSeparator();
						this.writeBytes(part.getName().getBytes());
						this.writeSeparator();
						this.writeBytes(String.valueOf(part.getSize()).getBytes());
						this.writeSeparator();
						// The stream must yield exactly getSize bytes, or the length sent in the
						// header will not match the body.
						this.writeStream(part.openStream());
					}
				}

				this.sendBody(target);
			} catch (IOException e) {
				// Only IOExceptions close the connection here; other exceptions pass through the
				// finally block alone.
				this.closeConnection();
				throw e;
			} finally {
				if(this.watchdog != null) {
					this.watchdog.cancel();
				}

				this.watchdog = null;
				if(this.reportProgress) {
					TransferProgress.getInstance().pauseTransfer();
				}

			}

			if(closeAfter) {
				this.closeConnection();
			} else {
				// A kept-open connection gets a 180-second idle watchdog, which the next send
				// cancels.
				this.watchdog = new ConnectionWatchdog(this, 180000L);
			}

		}
	}

	public final void terminate() {
		this.reportProgress = false;
		super.terminate();
	}

	// Per part: three separators, the name, the digits of the size and the content itself.
	private static int totalLength(Persistable[] parts) {
		if(parts == null) {
			return 0;
		} else {
			int total = 0;
			int count = parts.length;

			for(int i = 0; i < count; ++i) {
				long size = parts[i].getSize();
				// Example: a part named "a.txt" (5 bytes) of size 1200 adds 3 + 5 + 1200 + 4 =
				// 1212. The sum is cast to int, so totals beyond int range wrap.
				total = (int)((long)total + (3L + (long)parts[i].getName().getBytes().length + size + (long)String.valueOf(size).length()));
			}

			return total;
		}
	}

	/**
	 * Reads ASCII digits up to the '|' byte and returns the value minus one, so "1025|" yields
	 * 1024. An empty or non-numeric prefix makes parseInt throw NumberFormatException. Traffic
	 * counts the digits but not the '|'.
	 */
	protected final int readContentLength() throws IOException {
		StringBuffer digits = new StringBuffer();
		if(this.reportProgress) {
			TransferProgress.getInstance().setStatus(Localizer.findKey("READING"));
		}

		int ch;
		while((ch = this.input.read()) != -1 && ch != 124) {
			if(this.closed) {
				throw new IOException("Connection cancelled");
			}

			digits.append((char)ch);
		}

		if(ch == -1) {
			throw new IOException("readContentLength. EOF unexpected");
		} else {
			this.watchdog.lastActivity = System.currentTimeMillis();
			traffic.addOut(digits.length());
			return Integer.parseInt(digits.toString()) - 1;
		}
	}

	protected final void copyBody(ByteSink target, int length) throws IOException {
		int copied = 0;
		// A length of 0 gives an empty buffer and skips the loop.
		byte[] buffer = new byte[Math.min(8192, length)];
		target.begin(length);
		if(this.reportProgress) {
			TransferProgress.getInstance().setReadProgress(length);
		}

		// keepOpen stays true only while the copy runs; the finally block clears it even on
		// failure.
		this.keepOpen = true;

		try {
			while(copied < length) {
				int read;
				// Early EOF fails the copy, so a cut-off response is not taken as complete.
				if((read = this.input.read(buffer, 0, Math.min(8192, length - copied))) == -1) {
					throw new IOException("copyBody. EOF unexpected");
				}

				if(this.cancelled) {
					throw new IOException("Connection cancelled");
				}

				target.write(buffer, 0, read);
				if(this.cancelled) {
					throw new IOException("Connection cancelled2");
				}

				this.watchdog.lastActivity = System.currentTimeMillis();
				if(this.reportProgress && length != copied) {
					// Progress is given the bytes remaining before this chunk is added.
					TransferProgress.getInstance().setReadProgress(length - copied);
				}

				copied += read;
			}
		} finally {
			this.keepOpen = false;
		}

		traffic.addOut((long)copied);
	}

	// Skips input up to and including the first empty line (CR LF CR LF).
	protected final void readHeader() throws IOException {
		int count = 0;
		int ch = -1;
		// state counts how many bytes of CR LF CR LF have matched in a row; any mismatching byte
		// resets it to 0. count includes the terminator bytes.
		byte state = 0;

		while(state != 4 && (ch = this.input.read()) != -1) {
			if(this.closed) {
				throw new IOException("Connection closed");
			}

			char c = (char)ch;
			if(state == 0) {
				if(c == 13) {
					++state;
				} else {
					state = 0;
				}
			} else if(state == 1) {
				if(c == 10) {
					++state;
				} else {
					state = 0;
				}
			} else if(state == 2) {
				if(c == 13) {
					++state;
				} else {
					state = 0;
				}
			} else if(state == 3) {
				if(c == 10) {
					++state;
				} else {
					state = 0;
				}
			}

			++count;
		}

		if(ch == -1) {
			throw new IOException("readHeader. EOF unexpected");
		} else {
			this.watchdog.lastActivity = System.currentTimeMillis();
			traffic.addOut((long)count);
		}
	}

	/**
	 * Each separator is flushed at once and counted as one byte.
	 */
	protected void writeSeparator() throws IOException {
		this.output.write(124);
		this.output.flush();
		traffic.addIn(1L);
		this.watchdog.lastActivity = System.currentTimeMillis();
	}

	/**
	 * Writes in flushed 8192-byte chunks, refreshing the watchdog after each so a long write is
	 * not taken as idle.
	 */
	protected void writeBytes(byte[] data) throws IOException {
		int offset = 0;
		int length = data.length;
		if(this.reportProgress) {
			TransferProgress.getInstance().setWriteProgress(length);
		}

		while(offset < data.length) {
			int chunk = offset + 8192 > length ? length - offset : 8192;
			this.output.write(data, offset, chunk);
			this.output.flush();
			offset += chunk;
			this.watchdog.lastActivity = System.currentTimeMillis();
		}

		traffic.addIn((long)data.length);
	}

	protected void writeStream(InputStream stream) throws IOException {
		int filled = 0;
		byte[] buffer = new byte[8192];

		try {
			int read;
			// Reads keep filling the buffer until it holds 8192 bytes, and only then is it
			// written. The remainder is flushed after end of stream.
			while((read = stream.read(buffer, filled, 8192 - filled)) != -1) {
				if(filled + read == 8192) {
					this.output.write(buffer, 0, 8192);
					this.output.flush();
					filled = 0;
					this.watchdog.lastActivity = System.currentTimeMillis();
					traffic.addIn(8192L);
				} else {
					filled += read;
				}
			}

			if(filled > 0) {
				this.output.write(buffer, 0, filled);
				this.output.flush();
				this.watchdog.lastActivity = System.currentTimeMillis();
				traffic.addIn((long)filled);
			}
		} finally {
			// The part's stream is closed even when writing fails.
			stream.close();
		}

	}
}
