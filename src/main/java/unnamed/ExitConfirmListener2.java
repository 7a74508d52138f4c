/*
 * Handles the answer to an exit prompt: YES exits the MIDlet, and any other result resumes the
 * stored screen.
 */
package unnamed;

import com.quasalio.Midlet;

public final class ExitConfirmListener2 implements Callback {
    private ScreenManager2 screen;

    public ExitConfirmListener2(ScreenManager2 screen) {
        this.screen = screen;
    }

    public final boolean onResult(Object object) {
        if (Localizer.getKey("YES") == object) {
            Midlet.getInstance().exitMIDlet();
        } else {
            this.screen.onResume();
        }
        // The result counts as handled in both branches.
        return true;
    }

    public ExitConfirmListener2() {
    }
}
