/*
 * Plays audio for the handler's current item by its MIME type, reporting any Throwable to the
 * handler's screen instead of letting it escape.
 */
package unnamed;

final class RunTask implements Runnable {
    private final ActionHandler actions;

    RunTask(ActionHandler actions) {
        this.actions = actions;
    }

    public final void run() {
        try {
            actions.playAudio(actions.item.mimeType);
        } catch (Throwable error) {
            DataAdapter.report(error, actions.screen);
        }
    }
}
