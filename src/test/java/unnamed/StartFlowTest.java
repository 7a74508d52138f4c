package unnamed;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.JadProperties;

import com.quasalio.Midlet;

import pushserver.PushServer;

/**
 * Jobs J01-J05: the Midlet started as the phone starts it, with the attributes of midlet.jad (the
 * port pointed at the stand-in server), from the language form through registration and login to
 * the inbox. push.server.example is mapped to this machine by stubs/hosts.
 */
public class StartFlowTest {
    static PushServer server;
    static JadProperties jad;
    /** What the Midlet last handed to the platform's browser, and whether it told the phone it ended. */
    static String requested;
    static boolean exited;

    @BeforeClass
    public static void device() throws Exception {
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        Emulator.display();
        server = PushServer.start(0);
        jad = new JadProperties();
        jad.read(new FileInputStream("midlet.jad"));
        jad.getMainAttributes().putValue("port", String.valueOf(server.getPort()));
        // the device answers the Midlet's getAppProperty from this JAD, everything else as before
        final MicroEmulator device = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requested = (String) args[0];
                            return Boolean.FALSE;
                        }
                        if (m.getName().equals("notifyDestroyed") || m.getName().equals("destroyMIDletContext")) {
                            exited = true;
                            return null;
                        }
                        return m.getName().equals("getAppProperty") ? jad.getProperty((String) args[0])
                                : m.invoke(device, args);
                    }
                }));
    }

    @AfterClass
    public static void stopServer() {
        Connection2.stop();
        server.stop();
    }

    /** Closes the app of the previous start as the phone closes it, and wipes what it stored. */
    static void wipe() throws Exception {
        if (Midlet.getInstance() != null) {
            Midlet.getInstance().destroyApp(true);
            MessageStore2.closeSent();
        }
        new AppSettings();
        BaseRecord.clearAll();
        // a first install: no stored mail either
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (RecordStoreException e) {
                // still open: its records stay
            }
        }
    }

    /** Starts a fresh Midlet; wipe clears the stored records first, as on a first install. */
    static void start(boolean wipe) throws Exception {
        if (wipe) {
            wipe();
        } else if (Midlet.getInstance() != null) {
            Midlet.getInstance().destroyApp(true);
        }
        Midlet midlet = new Midlet();
        Field instance = Midlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // the screens' statics read the JAD through the running Midlet; the shared canvas of an
        // earlier start is dropped so the new one is shown on this Midlet's display
        instance.set(null, midlet);
        ScreenManager.mainCanvas = null;
        // a new start on the phone is a new VM: the statics of the last run go
        ScreenManager.points = 0;
        ScreenManager.maxIdSnapshot = -1;
        ScreenManager.lastException = null;
        Field loop = Connection2.class.getDeclaredField("instance");
        loop.setAccessible(true);
        loop.set(null, null);
        renew(InboxScreen.class, "viewState");
        renew(SentForm.class, "state");
        renew(MailboxScreen.class, "draftsState");
        renew(MailboxScreen.class, "inboxState");
        instance.set(null, null);
        midlet.startApp();
        // the display shows the new canvas when its event thread gets to it
        for (int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(20);
        }
    }

    static void renew(Class c, String stateField) throws Exception {
        Field f = c.getDeclaredField(stateField);
        f.setAccessible(true);
        f.set(null, new ViewState());
    }

    /** Starts with the language already chosen, so the login flow comes first. */
    static void startInEnglish() throws Exception {
        wipe();
        AppSettings settings = new AppSettings();
        settings.setLocale("en_us");
        settings.activate();
        start(false);
    }

    static ScreenManager current() {
        return ScreenManager.getCurrent();
    }

    /** Runs task on the program's UI worker, as its soft keys and menus do, and waits for it. */
    static void onWorker(Runnable task) throws Exception {
        RunnableQueue.post(task);
        idle();
    }

    /** Waits until the UI worker has run what was handed to it. */
    static void idle() throws Exception {
        Thread.sleep(50);
        for (int i = 0; i < 300 && RunnableQueue.isBusy(); i++) {
            Thread.sleep(50);
        }
    }

    /** Answers the current screen's soft keys with the text of key. */
    static void press(String key) throws Exception {
        answer(current().softKeys.callback, Localizer.findKey(key));
    }

    static void answer(final ResultCallback callback, final Object command) throws Exception {
        onWorker(new Runnable() {
            public void run() {
                callback.onResult(command);
            }
        });
    }

    static void logIn(String user, String password, boolean remember) throws Exception {
        LoginForm form = (LoginForm) current();
        ((EditField) form.getItem(1)).loadText(user);
        ((EditField) form.getItem(3)).loadText(password);
        ((CheckBox) form.getItem(4)).setChecked(remember);
        press("OK");
    }

    static MessageDialog dialog() throws Exception {
        Field f = MessageDialog.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (MessageDialog) f.get(null);
    }

    static String dialogText() throws Exception {
        return dialog().getMessage();
    }

    /** Answers the dialog on top with the text of key. */
    static void pressDialog(String key) throws Exception {
        answer(dialog().softKey.callback, Localizer.findKey(key));
    }

    static ScreenManager waitFor(Class screen) throws Exception {
        for (int i = 0; i < 100 && !screen.isInstance(current()); i++) {
            Thread.sleep(100);
        }
        return current();
    }

    @Test
    public void firstStartAsksTheLanguageAndTheLoginFormUsesIt() throws Exception {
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
        assertTrue(Connection2.get().canRun());
    }

    @Test
    public void aWrongOrEmptyPasswordShowsTheServersErrorText() throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "wrong", false);
        assertTrue(current() instanceof LoginForm);
        assertEquals(Localizer.findKey("2"), dialogText());
        logIn("alice@push.server.example", "", false);
        assertTrue(current() instanceof LoginForm);
        assertEquals(Localizer.findKey("2"), dialogText());
    }

    @Test
    public void rememberMeLogsInByItselfOnTheNextStart() throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "alice123", true);
        assertTrue(current() instanceof InboxScreen);
        start(false);
        assertTrue(waitFor(InboxScreen.class) instanceof InboxScreen);
    }

    @Test
    public void roamingSwitchesVibrationOnAndAsksBeforeTheLogin() throws Exception {
        jad.getMainAttributes().putValue("roaming_property", "test.roaming");
        jad.getMainAttributes().putValue("roaming_value", "yes");
        System.setProperty("test.roaming", "yes");
        try {
            startInEnglish();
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
        PushServer.clientVersion = "1.4.0";
        try {
            startInEnglish();
            logIn("alice@push.server.example", "alice123", false);
            assertEquals(StringUtils.replace(Localizer.findKey("NEW_VERSION"), "$version", "1.4.0"), dialogText());
            pressDialog("NO");
            assertTrue(current() instanceof LoginForm);
            assertFalse(exited);
            press("OK");
            // the test device goes on after the app's exit: its MIDlet contexts are put back
            Field f = MIDletBridge.class.getDeclaredField("midletContexts");
            f.setAccessible(true);
            java.util.Map device = new java.util.HashMap((java.util.Map) f.get(null));
            pressDialog("YES");
            ((java.util.Map) f.get(null)).putAll(device);
            assertEquals("http://push.server.example:" + server.getPort() + "/download/midlet.jad", requested);
            assertTrue(exited);
        } finally {
            PushServer.clientVersion = null;
        }
    }
}
