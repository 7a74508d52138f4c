/*
 * Runs the app as the phone starts it, against the local push server, through first start,
 * registration, login, remembered login, roaming and the update offer. Each test changes JAD
 * attributes, system properties or server fields only inside try blocks and restores them in
 * finally, so the other tests see the defaults. The device and the server are started once for the
 * class, and the server is stopped after the last test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.quasalio.Midlet;

import pushserver.PushServer;

/**
 * The Midlet started as the phone starts it, with the attributes of midlet.jad (the
 * port pointed at the stand-in server), from the language form through registration and login to
 * the inbox. push.server.example is mapped to this machine by stubs/hosts.
 */
public class StartFlowTest {

    @BeforeClass
    public static void device() throws Exception {
        Emulator.device();
        startServer();
    }

    @AfterClass
    public static void serverDown() {
        stopServer();
    }

    @Test
    public void firstStartAsksTheLanguageAndTheLoginFormUsesIt() throws Exception {
        // start(true) is a first start, which shows the language chooser; its soft-key callback
        // takes both the language choice and the confirmation.
        start(true);
        ResultCallback languages = current().softKeys.callback;
        answer(languages, "Español");
        answer(languages, "Ok");
        assertEquals("es_es", new AppSettings().getLanguage());
        assertTrue(current() instanceof LoginForm);
        assertEquals("Aceptar", current().softKeys.leftLabel);
    }

    @Test
    public void aNewAddressRegistersAndLogsInToTheInbox() throws Exception {
        // With the register attribute true, the start opens the registration screen instead of the
        // login form.
        jad.getMainAttributes().putValue("register", "true");
        try {
            startInEnglish();
            RegisterScreen form = (RegisterScreen) current();
            form.emailField.loadText("zoe@push.server.example");
            form.passwordField.loadText("zoe123");
            ((CheckBox) form.getItem(6)).setChecked(true);
            press("REGISTER_ACTION");
            assertEquals(Localizer.findKey("REGISTER_OK"), dialogText());
            // the dialog's OK opens the login form with the new address and password
            pressDialog("OK");
            press("OK");
            assertTrue(current() instanceof InboxScreen);
            // Login after ticking box 6 at registration leaves the stored login record marked
            // encrypted.
            assertTrue(new LoginSettings().encrypted);
        } finally {
            jad.getMainAttributes().putValue("register", "false");
        }
    }

    @Test
    public void loginOpensTheInboxAndStartsThePushLoop() throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "alice123", false);
        assertTrue(current() instanceof InboxScreen);
        // After login the push connection is ready to run.
        assertTrue(Connection2.get().canRun());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorText() throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "wrong", false);
        assertTrue(current() instanceof LoginForm);
        // The wrong password keeps the login form open and shows the text of key 2.
        assertEquals(Localizer.findKey("2"), dialogText());
    }

    @Test
    public void rememberMeLogsInByItselfOnTheNextStart() throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "alice123", true);
        assertTrue(current() instanceof InboxScreen);
        stopServer(); // the server starts again too, as ./run starts it
        // Restarted on the same port, so that the credentials saved by the login still reach it.
        server = PushServer.start(server.getPort());
        start(false);
        // The remembered login runs by itself, so the test waits for the inbox instead of pressing
        // anything.
        assertTrue(waitFor(InboxScreen.class) instanceof InboxScreen);
    }

    @Test
    public void roamingSwitchesVibrationOnAndAsksBeforeTheLogin() throws Exception {
        jad.getMainAttributes().putValue("roaming_property", "test.roaming");
        jad.getMainAttributes().putValue("roaming_value", "yes");
        // The JAD names the system property and the value to match; setting the property makes the
        // phone count as roaming.
        System.setProperty("test.roaming", "yes");
        try {
            startInEnglish();
            // Roaming has switched vibration on before any login.
            assertTrue(new AppSettings().isVibrate());
            assertEquals(Localizer.findKey("ROAMING_CONDITION"), dialogText());
            pressDialog("CONTINUE");
            assertTrue(current() instanceof LoginForm);
        } finally {
            System.getProperties().remove("test.roaming");
            jad.getMainAttributes().remove(new java.util.jar.Attributes.Name("roaming_property"));
            jad.getMainAttributes().remove(new java.util.jar.Attributes.Name("roaming_value"));
        }
    }

    @Test
    public void anOlderVersionIsOfferedTheUpdateWhoseYesOpensTheDownloadAndExits() throws Exception {
        // The server reports this version to the client, which triggers the update offer.
        PushServer.clientVersion = "1.4.0";
        try {
            startInEnglish();
            logIn("alice@push.server.example", "alice123", false);
            // The dialog text is NEW_VERSION with $version replaced by the reported version.
            assertEquals(StringUtils.replace(Localizer.findKey("NEW_VERSION"), "$version", "1.4.0"), dialogText());
            pressDialog("NO");
            assertTrue(current() instanceof LoginForm);
            // NO keeps the app running on the login form, and pressing OK logs in again, which
            // brings the offer back.
            assertFalse(exited);
            press("OK");
            // the test device goes on after the app's exit: its MIDlet contexts are put back
            Field f = MIDletBridge.class.getDeclaredField("midletContexts");
            f.setAccessible(true);
            java.util.Map device = new java.util.HashMap((java.util.Map) f.get(null));
            pressDialog("YES");
            ((java.util.Map) f.get(null)).putAll(device);
            // YES requested the download JAD on the same server and port and exited the app.
            assertEquals("http://push.server.example:" + server.getPort() + "/download/midlet.jad", requested);
            assertTrue(exited);
        } finally {
            // Cleared so that later logins get no update offer.
            PushServer.clientVersion = null;
        }
    }
}
