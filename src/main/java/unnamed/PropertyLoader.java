/*
 * Reads a character stream in the given encoding, splits it at '\n' and stores each key=value
 * line, both sides trimmed, in the shared properties table, where a later duplicate key replaces
 * an earlier one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class PropertyLoader {

    Hashtable properties = new Hashtable();
    
    public void load(InputStream is, String encoding) throws IOException {
        InputStreamReader io = new InputStreamReader(is, encoding);

        try {
            int ch = io.read();
            StringBuffer buffer = new StringBuffer(50);
    
            do {
                if (ch == '\n') {
                    parseLine(buffer.toString());
                    buffer.setLength(0);
                } else if (ch != -1) {
                    buffer.append((char) ch);
                }
            } while ((ch = io.read()) != -1);
    
            // Parses text after the last '\n', so a file without a trailing newline keeps its
            // final entry; an empty stream only reaches here with an empty line.
            parseLine(buffer.toString());
        } finally {
            io.close();
        }
    }

    private void parseLine(String line) {
        if ((line == null) || (line.trim().length() == 0) || (line.charAt(0) == '#')) {
            return;
        }
        
        // A kept line needs an '=': with none, i is -1 and substring(0, -1) throws.
        int i = line.indexOf("=");
        
        String key = line.substring(0, i).trim();
        String value = line.substring(i + 1).trim();
        value = StringUtils.replace(value, "\\n", "\n");
        
        properties.put(key, value);
    }

}
