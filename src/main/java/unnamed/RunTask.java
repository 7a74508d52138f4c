package unnamed;

final class RunTask implements Runnable {
    private final MessageActions actions;

    RunTask(MessageActions actions) {
        this.actions = actions;
    }

    /**
     * Any failure is reported instead of thrown, so the running thread survives it.
     */
    public final void run() {
        try {
            actions.execute(actions.request.payload);
        } catch (Throwable error) {
            ErrorReporter.report(error, actions.errorContext);
        }
    }
}
