/*
 * A contract for an item that writes and reads itself through streams, reports its name, stream,
 * size and type, and displays itself on a screen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Persistable {
    void writeTo(OutputStream out) throws IOException;

    void readFrom(InputStream in) throws IOException;

    String getName();

    InputStream openStream();

    long getSize();

    String getType();

    void display(ScreenManager screen);
}
