/*
 * Handles a dialog result: the choice matching the CONTINUE key refreshes the stored login form,
 * and any other choice exits the MIDlet.
 */
package unnamed;

import com.quasalio.Midlet;

public final class DialogCommandListener implements ResultCallback {

    private LoginForm loginForm;

    public DialogCommandListener(LoginForm loginForm) {
        this.loginForm = loginForm;
    }

    public final boolean onResult(Object ev) {
        boolean consumed = true;

        // The result is compared by identity, not with equals.
        if (Localizer.findKey("CONTINUE") == ev) {

            loginForm.refresh();

        } else {
            // any other choice exits the program
            Midlet.getInstance().exitMIDlet();
        }

        return consumed;
    }

}
