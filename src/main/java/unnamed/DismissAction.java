package unnamed;

final class DismissAction implements ResultCallback {
	private ScreenManager screen;

    public DismissAction(ScreenManager screenmanager) {
        screen = screenmanager;
    }

    /**
     * Dismisses the dialog, then deactivates the screen if one was given. It always reports the
     * result as handled.
     */
    public final boolean onResult(Object obj) {
        MessageDialog.dismiss();
        if (screen != null)
            screen.setActive(false);
        return true;
    }
}
