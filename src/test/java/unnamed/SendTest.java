package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.quasalio.Midlet;

import pushserver.PushServer;

/**
 * J11 + J32: a new mail with a file of the phone attached goes out through the Outbox; J13: a
 * saved draft reopened, changed and sent. Alice writes to herself, so the mail comes back in her
 * Inbox and its copy is in Sent.
 */
public class SendTest {
    private static PushServer server;
    private static SyncClient client;

    @BeforeClass
    public static void logIn() throws Exception {
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        Display display = Emulator.display();
        final Properties jad = new Properties();
        jad.load(new FileInputStream("midlet.jad"));
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        return m.getName().equals("getAppProperty") ? jad.getProperty((String) args[0])
                                : m.invoke(emulator, args);
                    }
                }));
        Field f = Midlet.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) == null) {
            f.set(null, new Midlet());
        }
        f = Midlet.class.getDeclaredField("display");
        f.setAccessible(true);
        f.set(null, display);
        Midlet.getInstance().setUsername("alice@push.server.example");
        Midlet.midletVersion = "1.3.0";
        Screen.init(display);
        Localizer.load("en_us", "UTF-8");
        TransferProgress.cancelAction = new ConnectCallback();
        File phone = new File("target/test-phone");
        new File(phone, "root1").mkdirs();
        FileOutputStream note = new FileOutputStream(new File(phone, "root1/hello.txt"));
        note.write("hello from the phone".getBytes());
        note.close();
        HashMap config = new HashMap();
        config.put("fsRoot", phone.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);

        server = PushServer.start(0);
        new LoginSettings(); // creates the settings records that clearAll rewrites
        BaseRecord.clearAll(); // stored settings win over configure's: earlier tests' ports go
        SyncClient.getInstance().stop(); // a fresh client: an earlier test's transport went to another port
        SyncClient.configure("socket", "push.server.example", String.valueOf(server.getPort()), "/m", "utf-8", null);
        LoginSettings login = new LoginSettings();
        login.userName = "alice@push.server.example";
        login.serverUrl = "alice123";
        login.autoConnect = false;
        client = SyncClient.getInstance();
        assertEquals(0, client.login(login));
        client.syncFolder("Inbox");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static MailScreen folder() {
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

    /** Delivers a soft-key choice as SoftKeyItem does: on the UI task thread. */
    private static void choose(final ResultCallback screen, final String key) throws InterruptedException {
        final boolean[] done = new boolean[1];
        RunnableQueue.post(new Runnable() {
            public void run() {
                try {
                    screen.onResult(Localizer.findKey(key));
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                done.wait(10000);
            }
        }
    }

    /** Waits until the Outbox is sent, then returns the newest Inbox mail with this subject. */
    private static EmailMessage arrived(String subject) throws InterruptedException {
        EntryStore outbox = new EntryStore("Outbox");
        long end = System.currentTimeMillis() + 10000;
        while (outbox.count() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(0, outbox.count());
        client.syncFolder("Inbox");
        Vector newest = client.fetchMessages("Inbox", 0, 4);
        for (int i = 0; i < newest.size(); i++) {
            EmailMessage mail = (EmailMessage) newest.elementAt(i);
            if (subject.equals(mail.subject)) {
                client.downloadBody(mail, false);
                return mail;
            }
        }
        fail("not in the Inbox: " + subject);
        return null;
    }

    @Test
    public void aNewMailWithAFileOfThePhoneIsSent() throws Exception {
        int sent = client.countMessages("Sent");
        ComposeScreen composer = ComposeScreen.compose(folder());
        composer.refresh();
        ScreenManager.mainCanvas.show(); // the MIDlet's canvas on the display
        composer.toField.setText("alice@push.server.example");
        composer.subjectField.setText("A file");
        composer.bodyEditor.loadText("See the file.");
        new MailCommandHandler2(composer).onError("file:///root1/hello.txt");
        choose(composer, "SEND");

        EmailMessage mail = arrived("A file");
        assertTrue(mail.body, mail.body.indexOf("See the file.") >= 0);
        assertTrue(mail.body, mail.body.indexOf("name=\"hello.txt\" size=\"20\"") >= 0);
        assertEquals(sent + 1, client.countMessages("Sent"));
    }

    @Test
    public void aSavedDraftIsReopenedChangedAndSent() throws Exception {
        ComposeScreen composer = ComposeScreen.compose(folder());
        composer.refresh();
        ScreenManager.mainCanvas.show(); // the MIDlet's canvas on the display
        composer.toField.setText("alice@push.server.example");
        composer.subjectField.setText("Draft");
        composer.bodyEditor.loadText("First words.");
        choose(composer, "SAVE_AS_DRAFT");
        EntryStore drafts = new EntryStore("Drafts");
        int count = drafts.count();
        MailRecord draft = null;
        Vector entries = drafts.loadEntries(0, count - 1);
        for (int i = 0; i < entries.size(); i++) {
            if ("Draft".equals(((MailRecord) entries.elementAt(i)).subject)) {
                draft = (MailRecord) entries.elementAt(i);
            }
        }
        assertNotNull(draft);
        drafts.loadEntry(draft);

        ComposeScreen2 editor = new ComposeScreen2();
        editor.openMessage(new MailboxScreen("Drafts"), draft);
        editor.refresh();
        Thread.sleep(300); // its first auto-save
        assertEquals("First words.", editor.bodyEditor.documentText());
        editor.subjectField.setText("Draft, changed");
        choose(editor, "SEND");

        arrived("Draft, changed");
        assertEquals(count - 1, Math.max(drafts.count(), 0));
    }
}
