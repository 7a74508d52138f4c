/*
 * Handles the answer to a delete prompt: it closes the prompt layer and, on a yes, deletes the
 * items from the mail screen's store and list, then navigates back.
 */
package unnamed;

import java.util.Vector;

public class ConfirmAction implements ResultCallback {
    
    public ScreenManager screen;
    public MailScreen mailScreen;
    public Vector items;

    
    public ConfirmAction(ScreenManager screen, MailScreen mailScreen, Vector items)
    {
        this.screen = screen;
        this.mailScreen = mailScreen;
        this.items = items;
    }
    
    public boolean onResult(Object item) {
        // The layer is closed first, so the prompt goes away whatever the answer is and even if
        // the deletion fails.
        screen.onLayerDone();

        // This is a reference comparison, so item must be the very String instance that findKey
        // returns, not just an equal one.
        if (Localizer.findKey("YES") == item) {
            try {
                mailScreen.getStore().deleteMatching(items);
                mailScreen.removeItems(items);
                mailScreen.navigateTo(screen);
            } catch (Throwable t) {
                DataAdapter.report(t, screen);
            }
        }

        return true;
    }
}
