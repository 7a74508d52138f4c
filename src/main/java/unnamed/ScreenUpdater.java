package unnamed;

/**
 * Runnable that hands a task for the login screen to the serial runner.
 */
final class ScreenUpdater implements Runnable {

    final LoginScreen loginScreen;

    ScreenUpdater(final LoginScreen loginScreen) {
        this.loginScreen = loginScreen;
    }

    /**
     * This runs on the caller's thread only to queue the real work on SerialRunner.
     */
    public final void run() {
        SerialRunner.submit(new RunnableTask(this));
    }
}
