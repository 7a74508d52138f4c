/*
 * Shutdown task that releases images, the status bar, word suggestions, the record cache and the
 * inbox.
 */
package unnamed;

public final class ExitTask implements Runnable {

    public final void run() {
        // Runs in the reverse order of the setup done by InitTask.
        ThemeImages.release();
        StatusBar.reset();
        WordSuggester.init();
        RecordCache.close();
        MessageStore.closeInbox();
    }
}
