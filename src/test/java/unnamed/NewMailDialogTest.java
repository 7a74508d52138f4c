package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import com.quasalio.Midlet;

/**
 * The new-mail dialog of mail pushed while the app is minimised. A class of its own:
 * after this the inbox's record store stays open, so a later first install in the same JVM would
 * keep the pushed mail.
 */
public class NewMailDialogTest {

    @Test
    public void mailPushedWhileMinimisedOffersShowAndLaterClosesTheDialog() throws Exception {
        Emulator.device();
        startServer();
        startInEnglish();
        logIn("alice@push.server.example", "alice123", false);
        InboxScreen inbox = (InboxScreen) current();
        press("MONITORIZE");
        server.deliver("carol@mail.example", "alice@push.server.example", "While away", "hello");
        for (int i = 0; i < 100 && !inbox.hasLayers(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Localizer.findKey("SHOW_NEW_EMAILS"), dialog().softKey.leftLabel);
        pressDialog("LATER");
        assertTrue(Midlet.getInstance().isMinimized());
        assertFalse(inbox.hasLayers());
        stopServer();
    }
}
