/*
 * Sends a length-prefixed POST over HTTP or HTTPS using the MIDP Connector. prepareRequest opens
 * the connection, choosing the scheme from the method field, and must run before sendHeader and
 * sendBody, which cast that connection. sendHeader sets the request headers and writes a "N|"
 * prefix followed by the encoded header text. sendBody rejects any status other than 200 and
 * copies the response into the sink. The write methods refresh watchdog.lastActivity and add the
 * bytes to the traffic counters.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpPostConnection extends PostRequest {
	public HttpPostConnection(String url, String context,
							  String address, String platform, long correlation, boolean showProgress) {
		super(url, context, address, platform, correlation, showProgress);
	}

	public final void send(ByteSink sink, String name, Persistable[] items,
						   boolean asString) throws IOException {
		// The asString argument is ignored; true is always passed on.
		super.send(sink, name, items, true);
	}

	protected final void sendHeader(String body, int length) {
		try {
			byte[] bytes = body.getBytes(SyncClient.charset);
			HttpConnection c = (HttpConnection) connection;
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			// The sum is computed before the "|" is appended: length 100 and 20 header bytes give
			// the prefix "121|", so Content-Length is 100 + 20 + 4 = 124.
			c.setRequestProperty("Content-Length",
				Integer.toString(length + bytes.length +
					(1 + bytes.length + length + "|").getBytes().length));
			c.setRequestProperty("Connection", "Close");
			c.setRequestProperty("User-Agent",
				System.getProperty("microedition.platform") +
					" Profile/MIDP-2.0 Configuration/CLDC-1.1");
			output = ((OutputConnection) c).openOutputStream();
			writeBytes((1 + length + bytes.length + "|").getBytes());
			writeBytes(bytes);
		} catch (Throwable e) {
			// Checked exceptions leave through rethrow unchanged; the throw keyword only satisfies
			// the compiler's flow analysis.
			throw rethrow(e);
		}
	}

	protected final void sendBody(ByteSink sink) {
		try {
			HttpConnection c = (HttpConnection) connection;
			// Reading the response code waits for the server's reply; any code other than 200
			// becomes an IOException carrying that code.
			int code = c.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + code);
			}

			input = ((InputConnection) c).openInputStream();
			copyBody(sink, readContentLength());
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	protected final void prepareRequest() {
		try {
			String protocol = "http://";
			if ("https".equals(method)) {
				protocol = "https://";
			}

			if (reportProgress) {
				TransferProgress.getInstance().setStatus(Localizer.findKey("CONNECTING"));
			}

			try {
				connection = (HttpConnection) Connector.open(protocol + address);
				// A close requested while Connector.open was blocking fails the call here, and
				// connected is set only when the open succeeds.
				if (closed) {
					throw new IOException("Connection closed");
				}
				connected = true;
			} catch (IOException e) {
				throw e;
			} catch (Throwable e) {
				// Non-IO throwables from opening are turned into an IOException with the same
				// message.
				throw new IOException(e.getMessage());
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	protected final void writeSeparator() throws IOException {
		output.write('|');
		// The single separator byte is counted like the other written bytes.
		traffic.addIn(1L);
		watchdog.lastActivity = System.currentTimeMillis();
	}

	protected final void writeBytes(byte[] bytes) throws IOException {
		int offset = 0;
		final int LIMIT = 8192;
		int blen = bytes.length;
		if (reportProgress) {
			TransferProgress.getInstance().setWriteProgress(blen);
		}

		// The payload is written in chunks of at most 8192 bytes: 20000 bytes go out as 8192, 8192
		// and 3616. The activity time is refreshed after each chunk.
		while (offset < bytes.length) {

			// make sure we don't read past the end of
			// the buffer at the last chunk which may be
			// smaller
			int length;
			if (offset + LIMIT > blen) {
				length = blen - offset;
			} else {
				length = LIMIT;
			}

			output.write(bytes, offset, length);
			offset += length;

			watchdog.lastActivity = System.currentTimeMillis();
		}

		// The traffic counter is updated once with the full length, after all chunks are written.
		traffic.addIn(bytes.length);
	}

	protected final void writeStream(InputStream in) throws IOException {
		final int LIMIT = 8192;
		byte[] b = new byte[LIMIT];
		int bytesRead;
		// Reads the stream until it reports -1, writing and counting each chunk as it arrives.
		while ((bytesRead = in.read(b, 0, LIMIT)) != -1) {
			output.write(b, 0, bytesRead);
			watchdog.lastActivity = System.currentTimeMillis();
			traffic.addIn(bytesRead);
		}
	}

	/** Throws any throwable without having to declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call site, so the cast lets the checked
		// throwable escape; the method never returns normally.
		throw (T) thrown;
	}
}
