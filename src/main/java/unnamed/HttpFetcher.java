/*
 * Performs HTTP requests through the MIDP Generic Connection Framework and returns the response
 * body as a byte array; the constructor sets the method to GET. fetch passes an ItemSource built
 * on this object to the inherited send, while readResponse does the network work. It follows 3xx
 * redirects, requires a final 200, and then reads the body either by its declared length or in
 * 8192-byte chunks. readResponse uses the inherited fields url, connection, watchdog, cancelled
 * and closed, and rewrites url on each redirect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends NetworkRequest {
    /**
     * Computed at most once per class and shared by every fetcher; null means not yet computed.
     */
    private static String userAgent = null;

    public HttpFetcher(String url) {
        super(url);
        endpoint = "GET";
    }

    /**
     * Opens a connection only to read the User-Agent the platform would send. An empty value or
     * any exception falls back to the platform property followed by the MIDP-2.0 and CLDC-1.1
     * profile text.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            try {
                HttpConnection conn = (HttpConnection)Connector.open("http://www.app-host.example");
                conn.setRequestMethod("GET");
                userAgent = conn.getRequestProperty("User-Agent");
                if (userAgent == null || "".equals(userAgent)) {
                    userAgent = System.getProperty("microedition.platform") 
                               + " Profile/MIDP-2.0 Configuration/CLDC-1.1";
                }
            } catch (Exception e) {
                userAgent = System.getProperty("microedition.platform") 
                           + " Profile/MIDP-2.0 Configuration/CLDC-1.1";
            }
        }
        return userAgent;
    }

    public final byte[] fetch() throws IOException {
        return (byte[])send(new ItemSource(this));
    }

    protected final byte[] readResponse() {
        try {
            if (cancelled) {
                throw new IOException("Connection cancelled");
            }
            
            if (closed) {
                throw new IOException("Connection closed");
            }
            
            HttpConnection conn = null;
            byte[] body;
            
            try {
                boolean success = false;
                // Each URL tried is recorded, so a missing Location header or a redirect to any
                // earlier URL ends with IOException instead of looping; A to B and back to A fails
                // on the second redirect.
                Vector visited = new Vector();
                
                while (!success) {
                    visited.addElement(url);
                    // A watchdog built with 50000 ms is live only while Connector.open runs; it is
                    // then replaced by one built with the inherited timeout.
                    watchdog = new ConnectionWatchdog(this, 50000L);
                    connection = conn = (HttpConnection)Connector.open(url);
                    watchdog.cancel();
                    watchdog = new ConnectionWatchdog(this, timeout);
                    conn.setRequestMethod(endpoint);
                    conn.setRequestProperty("User-Agent", getUserAgent());
                    conn.setRequestProperty("Connection", "Close");
                    int responseCode = conn.getResponseCode();
                    
                    // Integer division groups codes 300 to 399 (302 / 100 is 3); the connection is
                    // closed before the loop reopens on the new url.
                    if (responseCode / 100 == 3) {
                        String location = conn.getHeaderField("Location");
                        watchdog.cancel();
                        conn.close();
                        if (location == null || visited.contains(location)) {
                            throw new IOException("Invalid redirect");
                        }
                        url = location;
                    } else {
                        if (responseCode != HttpConnection.HTTP_OK) {
                            throw new IOException("HTTP response code: " + responseCode);
                        }
                        success = true;
                    }
                }
                
                body = readBody(conn);
                
            } catch (IOException e) {
                closeConnection();
                throw e;            
            } finally {
                if (watchdog != null) {
                    watchdog.cancel();
                }
                watchdog = null;
            }
            
            closeConnection();
            return body;
        } catch (Throwable t) {
            // Any Throwable, these IOExceptions included, leaves unwrapped even though no checked
            // exception is declared.
            throw rethrow(t);
        }
    }
    
    private byte[] readBody(HttpConnection conn) throws IOException {
        int contentLength = (int)conn.getLength();
        InputStream stream = conn.openInputStream();
        byte[] body;
        
        try {
            // A length of zero or below, as getLength reports -1 when unknown, takes the chunked
            // path. Here each read asks for at most 8192 bytes, so a 20000-byte body needs reads
            // of up to 8192, 8192 and 3616 bytes.
            if (contentLength > 0) {
                body = new byte[contentLength];
                int totalRead = 0;
                
                while (totalRead < contentLength) {
                    int read = stream.read(body, totalRead, 
                        Math.min(8192, contentLength - totalRead));
                        
                    // If the stream ends early, the read fails.
                    if (read == -1) {
                        throw new IOException("Unexpected end of stream");
                    }
                        
                    if (closed) {
                        throw new IOException("Connection closed");
                    } else {
                        totalRead += read;
                        watchdog.lastActivity = System.currentTimeMillis();
                    }
                }
            } else {
                // Bytes are read one at a time into 8192-byte buffers; lastActivity is refreshed
                // only when a buffer fills, and a partly filled last buffer is stored after the
                // stream ends.
                byte[] buffer = new byte[8192];
                Vector chunks = new Vector();
                int totalRead = 0;
                int currentPos = 0;
                int byteRead;
                
                while ((byteRead = stream.read()) != -1) {
                    buffer[currentPos++] = (byte)byteRead;
                    totalRead++;
                    
                    if (currentPos == 8192) {
                        watchdog.lastActivity = System.currentTimeMillis();
                        currentPos = 0;
                        chunks.addElement(buffer);
                        buffer = new byte[8192];
                    }
                }
                
                if (currentPos > 0) {
                    chunks.addElement(buffer);
                }
                
                body = joinChunks(chunks, totalRead);
            }
        } finally {
            stream.close();
        }
        
        return body;
    }

    /**
     * Every chunk but the last is full, so the last holds totalSize mod 8192 bytes, or 8192 when
     * that is zero, and i << 13 is the offset i * 8192. For 20000 bytes, three chunks copy 8192,
     * 8192 and 3616 bytes to offsets 0, 8192 and 16384; for zero bytes the result is an empty
     * array.
     */
    private static byte[] joinChunks(Vector chunks, int totalSize) {
        int lastChunkSize = totalSize % 8192;
        if (lastChunkSize == 0) {
            lastChunkSize = 8192;
        }
        byte[] result = new byte[totalSize];
        int numChunks = chunks.size();

        for (int i = 0; i < numChunks; i++) {
            byte[] chunk = (byte[]) chunks.elementAt(i);
            int copyAmount = (i < numChunks - 1) ? 8192 : lastChunkSize;
            System.arraycopy(chunk, 0, result, i << 13, copyAmount);
        }
        return result;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
