/*
 * Sends a request as an HTTP POST and reads the reply from the same connection once the server
 * answers with status 200. The body starts with a decimal length and a '|' character, and
 * Content-Length counts that prefix. Data goes out in 4096-byte chunks while the progress meter
 * and the idle timestamp are updated. writeRequest and readResponse both cast the connection field
 * that openConnection sets, so the connection has to be opened first.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

// Transport that posts the request bytes over an HTTP(S) connection
// and reads the reply from the same connection.
public final class HttpTransport extends HttpConnection2 {
    public HttpTransport(final String deviceName, final String identifier, final String statusCode,
            final String uriSuffix, final long dataLength, final boolean showBar) {
        super(deviceName, identifier, statusCode, uriSuffix, dataLength, showBar);
    }

    public final byte[] requestAndWait(final byte contents[], final Attachable attachments[],
            final boolean close, final boolean isResponse) throws IOException {
        // The caller's isResponse value is ignored, and the superclass always receives true.
        return super.requestAndWait(contents, attachments, close, true);
    }

    protected final void writeRequest(final byte myBytes[], final int postFrontHeadAttachLen)
            throws IOException {

        HttpConnection theHttpConnection = (HttpConnection) connection;
        theHttpConnection.setRequestMethod(HttpConnection.POST);
        theHttpConnection.setRequestProperty("Content-Type", "application/octet-stream");

        // The content length also covers the "<length>|" prefix written
        // in front of the data
        theHttpConnection.setRequestProperty("Content-Length", Integer
                .toString(myBytes.length
                        + postFrontHeadAttachLen
                        + new StringBuffer().append(myBytes.length + 1 + postFrontHeadAttachLen)
                                .append("|").toString().getBytes().length));

        theHttpConnection.setRequestProperty("Connection", "Close");

        output = ((OutputConnection) connection).openOutputStream();
        // The number in the prefix is myBytes.length + 1 + postFrontHeadAttachLen; for 10 bytes
        // and 0 the prefix is "11|", so the Content-Length set above comes to 10 + 0 + 3 = 13.
        writeBody(new StringBuffer().append(myBytes.length + 1 + postFrontHeadAttachLen)
                .append("|").toString().getBytes());

        // Only myBytes follows the prefix here; the postFrontHeadAttachLen bytes counted in
        // Content-Length are not written by this method.
        writeBody(myBytes);
    }

    protected final byte[] readResponse(final boolean close) throws IOException {
        InputConnection fromInput = (InputConnection) connection;

        // The status is checked before the input stream is opened, so any code other than 200 ends
        // the exchange with an IOException carrying that code.
        int code = ((HttpConnection) connection).getResponseCode();
        if (code != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP response code: " + code);
        }

        input = fromInput.openInputStream();
        byte[] buffer = readAll();
        return parseResponse(buffer, close);
    }

    protected final void openConnection() throws IOException {
        String protocol = "http://";
        // Any other value of scheme, including null, falls back to plain http.
        if ("https".equals(scheme)) {
            protocol = "https://";
        }
        
        if (showProgress) {
            StatusBar sb = StatusBar.getInstance();
            sb.showMessage(Localizer.findKey("CONNECTING"));
        }

        try {
            // The URL is the protocol prefix followed directly by sessionKey.
            connection = (HttpConnection) Connector.open(protocol + sessionKey);
            if (closed) {
                throw new IOException("Connection closed");
            }
            // connected is set only when the open succeeded and the transport was not marked
            // closed meanwhile.
            connected = true;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            // Any other throwable, such as a failed cast, is rewrapped as an IOException with its
            // message, so callers only deal with IOException.
            throw new IOException(t.getMessage());
        }
    }
    
    protected final void writeSeparator() throws IOException {
        // The single separator byte is counted in the meter, and the idle timestamp is refreshed
        // just as body writes do.
        output.write('|');
        meter.add(1);
        idleTimer.timestamp = System.currentTimeMillis();
    }

    protected final void writeBody(final byte attach[]) throws IOException {
        int j = 0;
        int filelen = attach.length;
        if (showProgress) {
            StatusBar sb = StatusBar.getInstance();
            sb.beginWrite(filelen);
        }
        // Writes in chunks of at most 4096 bytes and refreshes idleTimer.timestamp after each one;
        // 10000 bytes go out as 4096, 4096 and 1808. An empty array writes nothing and adds 0 to
        // the meter.
        for (; j < attach.length;) {
            int len = 4096;
            if (j + len > filelen) {
                len = filelen - j;
            }
            output.write(attach, j, len);
            j += len;
            idleTimer.timestamp = System.currentTimeMillis();
        }
        meter.add(attach.length);
    }
}
