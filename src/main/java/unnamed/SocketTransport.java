package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketTransport extends PostRequest {
    public SocketTransport(String scheme, String host, String port, String path, long timeout, boolean showProgress) {
        super(scheme, host, port, path, timeout, showProgress);
    }

    /**
     * Writes the request header, then the decimal length followed by "|", then the payload in
     * SyncClient.charset. The length is the payload's byte count plus 1 plus extraLength, so a
     * 10-byte payload with extraLength 5 is announced as "16|".
     */
    protected final void sendHeader(String payload, int extraLength) throws IOException {
        byte[] bytes = payload.getBytes(SyncClient.charset);
        this.writeBytes(this.requestHeader.getBytes());
        this.writeBytes((new StringBuffer()).append(bytes.length + 1 + extraLength).append("|").toString().getBytes());
        this.writeBytes(bytes);
    }

    protected final void sendBody(ByteSink sink) throws IOException {
        this.readHeader();
        // Exactly the announced content length is copied into the sink, after the header has been
        // consumed.
        this.copyBody(sink, this.readContentLength());
    }

    protected final void prepareRequest() {
        try {
            String prefix = "socket://";
            if ("https".equals(this.method)) {
                prefix = "ssl://";
            }

            if (this.reportProgress) {
                TransferProgress.getInstance().setStatus(Localizer.findKey("CONNECTING"));
            }

            try {
                // Mode 3 is READ_WRITE, and the last argument asks for timeout exceptions.
                this.connection = (SocketConnection)Connector.open((new StringBuffer()).append(prefix).append(this.address).append(":").append(this.parameters).toString(), 3, true);
                SocketConnection socket = (SocketConnection)this.connection;
                // The standard SocketConnection option codes are used: KEEPALIVE on, LINGER 0 and
                // DELAY 0, which turns off Nagle batching.
                socket.setSocketOption((byte)2, 1);
                socket.setSocketOption((byte)1, 0);
                socket.setSocketOption((byte)0, 0);
                this.output = ((OutputConnection)this.connection).openOutputStream();
                this.input = ((InputConnection)this.connection).openInputStream();
                // A close that arrived while the streams were being opened still aborts the
                // connect.
                if (this.closed) {
                    throw new IOException("Connection closed");
                } else {
                    this.connected = true;
                }
            } catch (IOException e) {
                throw e;
            } catch (Throwable e) {
                // Non-I/O failures are turned into an IOException that carries the same message.
                throw new IOException(e.getMessage());
            }
        } catch (Throwable thrown) {
            // prepareRequest declares no checked exception, so the IOException is rethrown
            // unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
