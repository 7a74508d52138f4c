/*
 * Record filter that matches a stored record when it decodes as an EmailMessage equal to one of
 * the given items.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;

final class ContainsFilter implements RecordFilter {

    private Vector items;

    public ContainsFilter(Vector items) {
        this.items = items;
    }

    public final boolean matches(byte[] candidate) {
        try {
            EmailMessage message = new EmailMessage();
            message.load(candidate);
            // contains compares with equals, and a record that fails to load is treated as not
            // matching.
            return items.contains(message);
        } catch (IOException ioex) {
        }

        return false;
    }
}
