package unnamed;

final class DismissAction implements ResultCallback {
	private ScreenManager screen;

    public DismissAction(ScreenManager screenToShow) {
        screen = screenToShow;
    }

    /**
     * Dismisses the dialog, then shows the screen again if one was given. It always reports the
     * result as handled.
     */
    public final boolean onResult(Object result) {
        MessageDialog.dismissDialog();
        if (screen != null)
            screen.update(false);
        return true;
    }
}
