/*
 * Handles the answer to a reset confirmation: YES wipes stored mail, caches, records and settings
 * and then tells the form, and any other command only tells the form it was cancelled.
 */
package unnamed;

public final class ConfirmHandler implements CommandListener {

	private final PushSettingsForm form;
	
    public ConfirmHandler(PushSettingsForm form) {
    	this.form = form;
    }
	
	public final boolean onCommand(Object cmd) {
		if (Localizer.getKey("YES") == cmd) {
			// Every store and setting is reset before onConfirmed runs, so the form sees the
			// cleared state.
			MessageStore.reopenInbox();
			MessageStore.reopenSent();
			RecordCache.clear();
			RecordStateStore.resetRecords();
			AppSettings.resetDefaults();
			form.onConfirmed();
		} else {
			form.onCancelled();
		}
		return true;
	}	
	
}
