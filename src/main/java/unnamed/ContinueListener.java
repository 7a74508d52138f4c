/*
 * Handles a choice made on the login screen by either refreshing that screen or exiting the
 * MIDlet.
 */
package unnamed;

import com.quasalio.Midlet;

public final class ContinueListener implements Callback {

	private LoginScreen screen;

	public ContinueListener(LoginScreen screen) {
		this.screen = screen;
	}

	/**
	 * The choice is compared by reference, not by equals, and true is returned on both branches.
	 */
	public boolean execute(Object choice) {
		if (Localizer.findKey("CONTINUE") == choice) {
			this.screen.refresh();
		} else {
			Midlet.getInstance().exitMIDlet();
		}
		return true;
	}
}
