/*
 * Closes the screen's layer on any result, and shows the registration screen in the saved language
 * when the exact send label instance is chosen; always returns false.
 */
package unnamed;

final class SendMailChoice implements ResultCallback {

    private ScreenManager screen;
    private String sendLabel;

    public SendMailChoice(final ScreenManager screen,
                          final String label) 
    {
        this.screen = screen;
        this.sendLabel = label;
    }

    public final boolean onResult(final Object resultID) {
        screen.onLayerDone();

        if (resultID == sendLabel) {
            RegisterScreen alert = new RegisterScreen(new AppSettings().
                                                        getLanguage());
            alert.show();
        }

        return false;
    }
}
