package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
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
 * J09 and J23-J28: a received mail opened in the composer's view mode, and the actions of its
 * attachment rows, against the stand-in push server.
 */
public class AttachmentsTest {
    private static PushServer server;
    private static final Vector browsed = new Vector();
    private static File phone;

    @BeforeClass
    public static void logIn() throws Exception {
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        Display display = Emulator.display();
        // The MIDlet reads the project's JAD attributes; URLs handed to the browser are recorded.
        final Properties jad = new Properties();
        jad.load(new FileInputStream("midlet.jad"));
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            browsed.addElement(args[0]);
                            return Boolean.FALSE;
                        }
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
        TransferProgress.cancelAction = new ConnectCallback(); // as the Midlet's start does
        // the phone's file system (JSR-75): a folder of this machine, as the start command sets it
        phone = new File("target/test-phone");
        new File(phone, "root1").mkdirs();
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
        assertEquals(0, SyncClient.getInstance().login(login));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the Inbox mail with this subject as the mail view does (mode 0). */
    private static ComposeScreen open(String subject) {
        SyncClient client = SyncClient.getInstance();
        Vector page = client.fetchMessages("Inbox", 0, 9);
        for (int i = 0; i < page.size(); i++) {
            EmailMessage m = (EmailMessage) page.elementAt(i);
            if (subject.equals(m.subject)) {
                client.downloadBody(m, false);
                ComposeScreen view = ComposeScreen.open(null, m, (byte) 0);
                view.refresh();
                ScreenManager.mainCanvas.show(); // the MIDlet's canvas on the display
                return view;
            }
        }
        fail("no mail " + subject);
        return null;
    }

    private static AttachmentItem row(ComposeScreen view, String name) {
        Vector items = view.bodyEditor.collectItems();
        for (int i = 0; i < items.size(); i++) {
            AttachmentItem item = (AttachmentItem) items.elementAt(i);
            if (name.equals(item.name)) {
                return item;
            }
        }
        fail("no attachment row " + name);
        return null;
    }

    /** Chooses an action of the row's menu, as OptionList delivers it: on the UI task thread. */
    private static void choose(ComposeScreen view, String name, final String action) throws InterruptedException {
        final ActionHandler actions = new ActionHandler(row(view, name), view, view.getMessage().id);
        onWorker(new Runnable() {
            public void run() {
                actions.onResult(Localizer.findKey(action));
            }
        });
    }

    private static void onWorker(final Runnable task) throws InterruptedException {
        final boolean[] done = new boolean[1];
        RunnableQueue.post(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    @Test
    public void aMailOpensWithItsTextAndAttachmentRowsAndShowsTextAndPages() throws Exception {
        ComposeScreen view = open("Meeting notes and report");
        assertTrue(view.bodyEditor.documentText().indexOf("the report from today's meeting") >= 0);
        assertTrue(row(view, "report.pdf").label.startsWith("report.pdf"));

        // AS_TEXT: the text in an editor screen of its own
        choose(view, "notes.txt", "AS_TEXT");
        Field content = Slider.class.getDeclaredField("content"); // the screen hosts the editor in a Slider
        content.setAccessible(true);
        TextEditor text = (TextEditor) content.get(ScreenManager.mainCanvas.screen.getItem(0));
        assertTrue(text.documentText().indexOf("budget approved") >= 0);

        // AS_IMAGE: the server's page images, one per page
        choose(view, "report.pdf", "AS_IMAGE");
        ListScreen pages = (ListScreen) ScreenManager.mainCanvas.screen;
        Field list = ImageViewer.class.getDeclaredField("list");
        list.setAccessible(true);
        assertEquals(3, ((ListStore) list.get(pages.viewer)).capacity());
    }

    @Test
    public void aSecondSaveGetsANewName() throws Exception {
        for (int i = 0; i < 2; i++) {
            ComposeScreen view = open("Meeting notes and report");
            choose(view, "notes.txt", "SAVE_AS");
            final FilePickerScreen picker = (FilePickerScreen) ScreenManager.mainCanvas.screen;
            onWorker(new Runnable() {
                public void run() {
                    picker.callback.onError("file:///root1/");
                }
            });
        }
        assertTrue(new File(phone, "root1/notes.txt").length() > 0);
        assertEquals(new File(phone, "root1/notes.txt").length(), new File(phone, "root1/notes(2).txt").length());
    }

    @Test
    public void audioPlaysThroughThePanelAndAVideoGoesToTheBrowser() throws Exception {
        ComposeScreen view = open("Music and a clip");
        choose(view, "song.wav", "PLAY_AUDIO");
        AudioPlayer panel = AudioPlayer.getInstance();
        assertTrue(view.containsLayer(panel));
        PlayerCommandHandler keys = new PlayerCommandHandler(view);
        keys.onResult(Localizer.findKey("PLAYER_PAUSE"));
        keys.onResult(Localizer.findKey("PLAYER_CONTINUE"));
        keys.onResult(Localizer.findKey("PLAYER_FINISH"));
        assertFalse(view.containsLayer(panel));

        choose(view, "party.mpg", "PLAY_VIDEO");
        String url = (String) browsed.lastElement();
        assertTrue(url, url.startsWith("http://push.server.example:" + server.getPort() + "/video/"));
    }
}
