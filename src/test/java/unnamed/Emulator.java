package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.JadProperties;

import com.quasalio.Midlet;

import pushserver.PushServer;

/**
 * Test helper: MicroEmulator's headless device, with a MIDlet whose Display the tests use; the
 * device as the Midlet sees it (midlet.jad's attributes), the stand-in push server, and the steps
 * the tests take through a started Midlet. push.server.example is mapped to this machine by
 * stubs/hosts.
 */
public class Emulator extends MIDlet {
    static Emulator midlet;
    /** The attributes of midlet.jad, which the device answers the Midlet's getAppProperty from. */
    static JadProperties jad;
    /** What the Midlet last handed to the platform's browser, and whether it told the phone it ended. */
    static String requested;
    static boolean exited;
    /** The stand-in push server of the running test class. */
    static PushServer server;

    public static synchronized Display display() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Emulator.class.getName()});
            for (int i = 0; midlet == null && i < 100; i++) {
                Thread.sleep(50);
            }
        }
        return Display.getDisplay(midlet);
    }

    /**
     * The phone's file system (JSR-75): MicroEmulator's, over target/test-phone of this machine with
     * the one root root1/, as the start command sets it. Returns that folder.
     */
    public static File fileSystem() {
        File phone = new File("target/test-phone");
        new File(phone, "root1").mkdirs();
        HashMap config = new HashMap();
        config.put("fsRoot", phone.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        return phone;
    }

    /**
     * The device answers the Midlet's getAppProperty from midlet.jad, as the phone does, records its
     * platform requests instead of opening a browser and its exit instead of ending; everything
     * else as before.
     */
    static synchronized void device() throws Exception {
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        display();
        if (jad != null) {
            return;
        }
        jad = new JadProperties();
        jad.read(new FileInputStream("midlet.jad"));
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

    /**
     * The screens without a start: a Midlet (unless one is set) on the device's display, the
     * screens' canvas and the English texts, as startApp sets them up. user names the stores
     * (null: none).
     */
    static Display screens(String user) throws Exception {
        device();
        Display display = display();
        Field f = Midlet.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) == null) {
            f.set(null, new Midlet());
        }
        f = Midlet.class.getDeclaredField("display");
        f.setAccessible(true);
        f.set(null, display);
        if (user != null) {
            Midlet.getInstance().setUsername(user);
        }
        Midlet.midletVersion = jad.getProperty("MIDlet-Version");
        Screen.init(display);
        Localizer.load("en_us", "UTF-8");
        return display;
    }

    /** Starts the stand-in push server on a free port; the JAD's port points at it. */
    static PushServer startServer() throws Exception {
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        server = PushServer.start(0);
        if (jad != null) {
            jad.getMainAttributes().putValue("port", String.valueOf(server.getPort()));
        }
        return server;
    }

    static void stopServer() {
        Connection2.stop();
        server.stop();
    }

    /**
     * Points the program's client at the server with no stored settings, as startApp does, and logs
     * alice in as the login form does. Returns her login.
     */
    static LoginSettings logInAlice() {
        new LoginSettings(); // creates the settings records that clearAll rewrites
        BaseRecord.clearAll(); // stored settings win over configure's: earlier tests' ports go
        SyncClient.getInstance().stop(); // a fresh client: an earlier test's transport went to another port
        SyncClient.configure("socket", "push.server.example", String.valueOf(server.getPort()), "/m", "utf-8", null);
        LoginSettings login = new LoginSettings();
        login.userName = "alice@push.server.example";
        login.serverUrl = "alice123"; // the password
        login.autoConnect = false;
        assertEquals(0, SyncClient.getInstance().login(login));
        return login;
    }

    /** The folder screen a composer returns to. */
    static MailScreen folder() {
        return new MailScreen() {
            protected void setCurrent(ViewState state) {
            }

            protected void buildScreen() {
            }

            public void onSelect(ViewState state) {
            }

            public void returnTo(ViewState state) {
            }
        };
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

    /** Hands command to callback on the UI worker, as the soft keys and menus deliver it. */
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

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
