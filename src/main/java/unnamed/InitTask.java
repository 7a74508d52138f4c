/*
 * Startup task that sets up theme images, the message store and the record cache.
 */
package unnamed;

public final class InitTask implements Runnable {

    public final void run() {
        ThemeImages.init();
        MessageStore.init();
        RecordCache.init();
    }
}
