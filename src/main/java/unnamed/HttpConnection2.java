/*
 * Base class for a blocking request/response exchange over a stream connection, with subclasses
 * supplying connect, writeBody and readBody. requestAndWait hands a RequestTask to a background
 * worker and blocks on a semaphore. send connects if needed, writes the body and then each
 * attachment framed by '|' separators, and reads the reply under a CountdownTimer. The protected
 * read and write helpers refresh timer.startedAt after each transfer and add their byte counts to
 * the shared usage counter. shutdown marks the connection closed, wakes any waiting caller and
 * queues a CloseTask.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

public abstract class HttpConnection2 {

	protected StreamConnection connection = null;

	protected String host;

	protected String sessionKey;

	protected String deviceId;

	private long timeout;

	protected InputStream input = null;

	protected OutputStream output = null;

	protected boolean connected = false;

	private boolean closedByUser = false;

	protected boolean closed = false;

	private Semaphore semaphore = null;

	protected CountdownTimer timer;

	protected String requestLine;

	/**
	 * One counter is shared by every connection, so it totals bytes read and written across all
	 * requests.
	 */
	public static MonthlyUsageCounter usage = new MonthlyUsageCounter();

	private static long startTime;

	static {
		new Boolean(true);
		new Boolean(false);
		startTime = 0;
	}
	
	protected boolean showProgress;
	

	public HttpConnection2(String host, String sessionKey, String deviceId,
			String endpoint, long timeout, boolean showProgress) {
		this.host = host;
		this.sessionKey = sessionKey;
		this.deviceId = deviceId;
		this.timeout = timeout;
		this.showProgress = showProgress;
		this.requestLine = new StringBuffer().append("POST ").append(endpoint)
				.append(" ").append("HTTP/1.0").append("\r\n").append("\r\n").toString();
		// startTime is static, so getStartTime gives the time the most recent connection of any
		// kind was built.
		startTime = System.currentTimeMillis();
		this.semaphore = new Semaphore(0);	
	}
	

	public final void setTimeout(long _timeout) {
		this.timeout = _timeout;
	}

	public static long getStartTime() {
		return startTime;
	}

	public final boolean isClosedByUser() {
		return this.closedByUser;
	}

	public final boolean isClosed() {
		return this.closed;
	}

	/**
	 * The semaphore starts at zero, so acquire blocks until a release arrives, either from
	 * shutdown or from code reaching it through getSemaphore.
	 */
	public final byte[] requestAndWait(byte[] payload, Attachable[] attachments,
			boolean showProgress, boolean inflate) throws IOException {
		RequestTask fetcher = new RequestTask(this,
				payload, attachments, showProgress, inflate);
		BackgroundWorker2.get().submit(fetcher);
		this.semaphore.acquire();
		// closed is checked first, so after a cancel the caller gets "request closed" even if the
		// task had already stored a result or an error.
		if (this.closed) {
			throw new IOException("request closed");
		} else if (fetcher.error != null) {
			fetcher.error.printStackTrace();
			throw fetcher.error;
		} else if (fetcher.ioError != null) {
			throw fetcher.ioError;
		} else {			
			return fetcher.result;
		}
	}

	public byte[] send(byte[] payload, Attachable[] attachments, boolean unpack,
			boolean closeAfter) throws IOException {
		if (this.closed) {
			throw new IOException("Connection closed");
		}
		if (this.showProgress) {
			StatusBar.getInstance().completeLoad();
		}
		byte[] response;
		try {
			if (this.timer != null) {
				this.timer.stop();
			}

			if (!this.connected) {
				// Connecting gets a fixed 50000 ms timer. A timeout of -1 skips the per-request
				// timer, and timer stays null for the transfer.
				this.timer = new CountdownTimer(this, 50000L);
				connect();
				this.timer.stop();
			}

			if (this.timeout != -1L) {
				this.timer = new CountdownTimer(this, this.timeout);
			}

			// The body writer is given the attachment byte total from totalLength, which must
			// match what the loop below writes.
			writeBody(payload, totalLength(attachments));

			if (attachments != null) {
				int attCount = attachments.length;
				for (int idx = 0; idx < attCount; idx++) {					
					Attachable attachment = attachments[idx];

					writeSeparator();
					writeBytes(attachment.getName().getBytes());
					writeSeparator();
					writeBytes(String.valueOf(attachment.getSize()).getBytes());
					writeSeparator();
					writeBytes(attachment.getData());
				}
			}
			response = readBody(unpack);
		} catch (IOException ioe) {		
  			close();
			throw ioe;
		} catch (RuntimeException re) {			
			close();
			throw re;
		} finally {
			if (this.timer != null) {
				this.timer.stop();
			}
			this.timer = null;
			if (this.showProgress) {
				StatusBar.getInstance().idle();
			}
		}

		// The close or keep-alive choice is made only after a successful exchange. A kept
		// connection gets a fresh 180000 ms timer.
		if (closeAfter) {
			close();
		} else {
			this.timer = new CountdownTimer(this, 180000L);
		}

		return response;
	}

	protected abstract void writeBody(byte[] payload, int totalLength)
			throws IOException;

	protected abstract byte[] readBody(boolean unpack) throws IOException;

	/**
	 * Each resource is closed in its own try, so a failure on one still lets the others close.
	 * This clears connected but leaves closed unchanged, so a later send reconnects.
	 */
	public final void close() {
		if (this.timer != null) {
			this.timer.stop();
		}
		this.timer = null;

		Connection _connection = this.connection;
		if (_connection != null) {
			try {
				_connection.close();
			} catch (Exception _ex) {
				_ex.printStackTrace();
			}
		}
		OutputStream _output = this.output;
		if (_output != null) {
			try {
				_output.close();
			} catch (Exception _ex) {
				_ex.printStackTrace();
			}
		}
		InputStream _input = this.input;
		if (_input != null) {
			try {
				_input.close();
			} catch (Exception _ex) {
				_ex.printStackTrace();
			}
		}

		this.connected = false;
	}

	public final void cancel() {
		this.closedByUser = true;
		shutdown();
	}

	/**
	 * closed is set before the release, so the woken requestAndWait sees it and throws. The actual
	 * close is queued on the background worker rather than done on the calling thread.
	 */
	public final void shutdown() {
		this.showProgress = false;
		this.closed = true;
		Semaphore sem = this.semaphore;
		if (sem != null) {
			sem.release();
		}
		BackgroundWorker2.get().submit(new CloseTask(this));
	}

	protected abstract void connect();

	/**
	 * Counts the separator, name, decimal size and data bytes for each attachment. For example,
	 * name "a.jpg" (5 bytes) with size 1200 gives 3 + 5 + 1200 + 4 = 1212, and null gives 0.
	 */
	private static int totalLength(Attachable[] attachments) {
		int offset = 0;

		if (attachments == null) {
			return 0;
		}
		int attCount = attachments.length;
		for (int idx = 0; idx < attCount; idx++) {
			int attLength = attachments[idx].getSize();
			offset += 3 + attachments[idx].getName().getBytes().length + attLength
					+ String.valueOf(attLength).length();
		}

		return offset;
	}

	/**
	 * Reads decimal digits up to the first '|'. The stream must not end first, and the digits must
	 * parse as an int, or NumberFormatException escapes.
	 */
	protected final int readContentLength() throws IOException {
		int bt = -1;
		StringBuffer lenBuffer = new StringBuffer();

		if (this.showProgress) {
			StatusBar.getInstance().setStatus(Localizer.getKey("READING"));
		}

		while ((bt = this.input.read()) != -1) {
			if (bt != '|') {
				if (this.closed) {
					throw new IOException("Connection cancelled");
				}
				lenBuffer.append((char) bt);
			} else {
				break;
			}
		}

		if (bt == -1) {
			throw new IOException("readContentLength. " + "EOF unexpected");
		}
		this.timer.startedAt = System.currentTimeMillis();
		usage.addCount(lenBuffer.length());

		// The value read is one more than the returned length. For example, "12|" yields 11, and
		// "0|" gives -1, which is rejected.
		int contentLength = Integer.parseInt(lenBuffer.toString()) - 1;
		if (contentLength < 0) {
			throw new IOException("readContentLength. Invalid length");
		}
		return contentLength;
	}

	protected final byte[] readBytes(int expectedBytes, boolean inflate)
			throws IOException {
		if (expectedBytes < 0) {
			throw new IOException("readBytes. Invalid length");
		}
		int totalRead = 0;

		// The buffer starts at no more than 4096 bytes and doubles when full, capped at
		// expectedBytes. For 10000 bytes it grows 4096, then 8192, then 10000.
		byte[] buffer = new byte[Math.min(expectedBytes, 4096)];
		if (this.showProgress) {
			StatusBar.getInstance().beginRead(expectedBytes);
		}

		while (totalRead < expectedBytes) {
			if (totalRead == buffer.length) {
				byte[] grown = new byte[(int) Math.min(
						(long) buffer.length * 2, (long) expectedBytes)];
				System.arraycopy(buffer, 0, grown, 0, totalRead);
				buffer = grown;
			}
			int read = this.input.read(buffer, totalRead, Math.min(4096,
					buffer.length - totalRead));

			if (read == -1) {				
				// An early end of stream fails the read, so a cut-off response is not taken as
				// complete.
				throw new IOException("readBytes. EOF unexpected");
			}

			// Cancellation is checked, and the timer reset, on every read. Progress is updated
			// at the start and whenever totalRead crosses a 4096-byte boundary.
			if (this.closed) {
				throw new IOException("Connection closed");
			}
			this.timer.startedAt = System.currentTimeMillis();
			if (totalRead == 0 || (totalRead + read) / 4096 != totalRead / 4096) {
				if (this.showProgress && expectedBytes != totalRead) {
					StatusBar.getInstance().beginRead(expectedBytes - totalRead);
				}
			}

			totalRead += read;
		}

		if (totalRead < buffer.length) {
			byte[] trimmed = new byte[totalRead];
			System.arraycopy(buffer, 0, trimmed, 0, totalRead);
			buffer = trimmed;
		}

		usage.addCount(buffer.length);
		if (inflate) {
			// Only the final byte array is inflated, so the usage counter records the compressed
			// size.
			return GzipInflater.inflate(buffer);
		} else {
			return buffer;
		}
	}

	/**
	 * Skips header bytes until the four-byte sequence CR LF CR LF. phase counts how much of it has
	 * matched in a row, and any other character sets it back to zero.
	 */
	protected final void readHeader() throws IOException {
		int readResult = -1;
		int phase = 0;
		int total = 0;
		while ((phase != 4)
				&& ((readResult = this.input.read()) != -1)) {
			if (this.closed) {
				throw new IOException("Connection closed");
			}
			char ch = (char) readResult;
			if (phase == 0) {
				if (ch == '\r') {
					phase++;
				} else {
					phase = 0;
				}
			} else if (phase == 1) {
				if (ch == '\n') {
					phase++;
				} else {
					phase = 0;
				}
			} else if (phase == 2) {
				if (ch == '\r') {
					phase++;
				} else {
					phase = 0;
				}
			} else if (phase == 3) {
				if (ch == '\n') {
					phase++;
				} else {
					phase = 0;
				}
			}
			total++;
		}

		if (readResult == -1) {
			throw new IOException("readHeader. EOF unexpected");
		}

		this.timer.startedAt = System.currentTimeMillis();
		// total includes the terminating CR LF CR LF bytes.
		usage.addCount(total);
	}

	protected void writeSeparator() throws IOException {
		this.output.write('|');
		this.output.flush();
		usage.addWritten(1);
		this.timer.startedAt = System.currentTimeMillis();
	}

	/**
	 * Writes in chunks of at most 4096 bytes, flushing each. For example, 10000 bytes go out as
	 * 4096, 4096 and 1808. timer must be non-null here.
	 */
	protected void writeBytes(byte[] data) throws IOException {
		int total = 0;
		int chunk = 0;
		int length = data.length;
		if (this.showProgress) {
			StatusBar.getInstance().beginWrite(length);
		}
		while (total < data.length) {
			chunk = (total + 4096 > length) ? (length - total) : 4096;
			this.output.write(data, total, chunk);
			this.output.flush();
			total += chunk;
			this.timer.startedAt = System.currentTimeMillis();
		}
		usage.addWritten(data.length);
	}

	/**
	 * Gives other classes in the package, such as the request task, access to this connection's
	 * private semaphore.
	 */
	static Semaphore getSemaphore(HttpConnection2 conn) {
		return conn.semaphore;
	}	
	
}
