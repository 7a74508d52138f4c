/*
 * Any command stops the status bar and closes the client, which must be assigned beforehand.
 */
package unnamed;

public final class RefreshCommandListener implements Callback {
	public MailClient client = null;

	public final boolean onCommand(Object object) {
		StatusBar.get().stop(true);
		client.close();	
		return true;
	}
}
