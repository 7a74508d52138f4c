/*
 * If the midlet has started, loads the default-locale dictionary and fetches the icon cache, inbox
 * and record cache.
 */
package unnamed;

import com.quasalio.Midlet;

public final class StartupTask implements Runnable {
    public final void run() {
        if (Midlet.isStarted()) {
            Dictionary2.load(Dictionary2.getDefaultLocale());
            IconCache.getInstance();
            MessageStore2.getInbox();
            RecordCache.getInstance();
        }
    }
}
