/*
 * Answers a yes/no prompt: YES opens the URL in the platform browser and exits the MIDlet, and any
 * other result dismisses the login form.
 */
package unnamed;

import com.quasalio.Midlet;

public final class OpenUrlChoice implements ResultCallback {

    private String url;
    private LoginForm callback;

    public OpenUrlChoice(final String url, final LoginForm callback) {
        this.url = url;
        this.callback = callback;
    }

    public final boolean onResult(final Object resultID) {
        if (Localizer.findKey("YES") == resultID) {
            Midlet.openBrowser(url);  
            Midlet.getInstance().exitMIDlet();
        } else {
            callback.dismiss();
        }

        return true;
    }
}
