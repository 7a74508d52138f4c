/*
 * Handles the answer to an exit prompt: YES opens the stored URL and exits the MIDlet, and any
 * other answer calls the login screen's onCancel.
 */
package unnamed;

import com.quasalio.Midlet;

public final class ExitConfirmListener implements Callback {
    private String url;
    private LoginScreen loginScreen;

    public ExitConfirmListener(String url, LoginScreen loginScreen) {
        this.url = url;
        this.loginScreen = loginScreen;
    }

    public final boolean onResult(Object result) {
        // Compared by reference, so only the exact object Localizer.findKey returns counts as yes.
        if (Localizer.findKey("YES") == result) {
            Midlet.openBrowser(this.url);
            Midlet.getInstance().exitMIDlet();
        } else {
            this.loginScreen.onCancel();
        }

        return true;
    }
}
