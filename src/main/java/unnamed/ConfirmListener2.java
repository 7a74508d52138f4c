package unnamed;

/**
 * Handles the answer of a confirmation dialog: on YES clears the stored data, resets the settings and
 * saves fresh defaults through the form, otherwise cancels the form
 */
public final class ConfirmListener2 implements ResultCallback {
    private final MailSettingsForm form;

    public ConfirmListener2(final MailSettingsForm screen) {
        form = screen;
    }

    /**
     * Always returns true, whichever answer was given.
     */
    public final boolean onResult(final Object result) {

        // This compares by reference, so result must be the very String object Localizer returns
        // for "YES". An equal copy counts as a refusal.
        if (Localizer.findKey("YES") == result) {
            MessageStore2.reopenInbox();
            MessageStore2.reopenSent();

            RecordCache.clear();
            BaseRecord.clearAll();
            AppSettings.resetAll();

            // Created after the reset calls above, then passed to trySendSettings together with its own
            // auto-save and page-size values.
            final AppSettings newSettings = new AppSettings();
            final boolean success = form.trySendSettings(SyncClient.getInstance(),
                    newSettings, newSettings.isAutoSave(),
                    newSettings.getPageSize());

            if (success) {
                form.finish();
            }
        } else {
            form.cancel();
        }

        return true;
    }
}
