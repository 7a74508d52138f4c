/*
 * For any result, builds a LoginForm from the register screen's email and password text, refreshes
 * it, and returns true.
 */
package unnamed;

final class ViewDetailsAction implements ResultCallback {
    private final RegisterScreen screen;

    ViewDetailsAction(RegisterScreen screen) {
        this.screen = screen;
    }

    public final boolean onResult(Object item) {
        (new LoginForm(this.screen.emailField.documentText(),
                this.screen.passwordField.documentText()))
                .refresh();
        return true;
    }
}
