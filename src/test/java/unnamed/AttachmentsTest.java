package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A received mail opened in the composer's view mode, and the actions of its
 * attachment rows, against the stand-in push server.
 */
public class AttachmentsTest {
    private static File phone;

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.screens("alice@push.server.example");
        TransferProgress.cancelAction = new ConnectCallback(); // as the Midlet's start does
        phone = Emulator.fileSystem();
        startServer();
        logInAlice();
    }

    @AfterClass
    public static void serverDown() {
        server.stop();
    }

    /** Opens the Inbox mail with this subject as the mail view does (mode 0). */
    private static ComposeScreen open(String subject) throws Exception {
        SyncClient client = SyncClient.getInstance();
        Vector page = client.fetchMessages("Inbox", 0, 9);
        for (int i = 0; i < page.size(); i++) {
            final EmailMessage m = (EmailMessage) page.elementAt(i);
            if (subject.equals(m.subject)) {
                client.downloadBody(m, false);
                final ComposeScreen[] view = new ComposeScreen[1];
                onWorker(new Runnable() { // on the UI worker, as GetEmailAction opens it
                    public void run() {
                        view[0] = ComposeScreen.open(null, m, (byte) 0);
                        view[0].refresh();
                    }
                });
                ScreenManager.mainCanvas.show(); // the MIDlet's canvas on the display
                return view[0];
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
    private static void choose(ComposeScreen view, String name, final String action) throws Exception {
        final ActionHandler actions = new ActionHandler(row(view, name), view, view.getMessage().id);
        onWorker(new Runnable() {
            public void run() {
                actions.onResult(Localizer.findKey(action));
            }
        });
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
    public void fireOnAnAttachmentRowShowsItsOptionsAndAChoiceClosesThem() throws Exception {
        ComposeScreen view = open("Files for the project");
        AttachmentItem zip = row(view, "project.zip");
        zip.select((short) 0, (short) 0); // FIRE on the row
        Field menu = AttachmentItem.class.getDeclaredField("menu");
        menu.setAccessible(true);
        OptionList options = (OptionList) menu.get(zip);
        assertTrue(view.containsLayer(options));
        assertEquals(2 * options.font.getLineHeight(), options.height); // two whole rows: no overlap
        view.handleKey(-5); // FIRE on the first option, OPEN_COMPRESS
        view.handleKeyReleased(-5);
        idle();
        assertFalse(view.containsLayer(options));
        assertEquals(3, view.bodyEditor.collectItems().size()); // the zip and its two files, once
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
        String url = requested;
        assertTrue(url, url.startsWith("http://push.server.example:" + server.getPort() + "/video/"));
    }
}
