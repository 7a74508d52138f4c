package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new mail with a file of the phone attached goes out through the Outbox; a
 * saved draft reopened, changed and sent. Alice writes to herself, so the mail comes back in her
 * Inbox and its copy is in Sent.
 */
public class SendTest {
    private static SyncClient client;

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.screens("alice@push.server.example");
        TransferProgress.cancelAction = new ConnectCallback();
        File phone = Emulator.fileSystem();
        FileOutputStream note = new FileOutputStream(new File(phone, "root1/hello.txt"));
        note.write("hello from the phone".getBytes());
        note.close();

        startServer();
        logInAlice();
        client = SyncClient.getInstance();
        client.syncFolder("Inbox");
    }

    @AfterClass
    public static void serverDown() {
        server.stop();
    }

    /** Waits up to 10 s for the Outbox to send it, then returns the newest Inbox mail with this subject. */
    private static EmailMessage arrived(String subject) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            client.syncFolder("Inbox");
            Vector newest = client.fetchMessages("Inbox", 0, 4);
            for (int i = 0; i < newest.size(); i++) {
                EmailMessage mail = (EmailMessage) newest.elementAt(i);
                if (subject.equals(mail.subject)) {
                    client.downloadBody(mail, false);
                    return mail;
                }
            }
            Thread.sleep(100);
        }
        fail("not in the Inbox: " + subject);
        return null;
    }

    /** A new mail to alice with the phone's file at url attached, sent, as it arrives. */
    private EmailMessage sendWithFile(String subject, String body, final String url) throws Exception {
        EntryStore drafts = new EntryStore("Drafts");
        int count = drafts.count();
        ComposeScreen composer = ComposeScreen.compose(folder());
        composer.refresh();
        ScreenManager.mainCanvas.show(); // the MIDlet's canvas on the display
        for (int i = 0; i < 100 && drafts.count() == count; i++) {
            Thread.sleep(20); // its first auto-save reads the body, which must not change meanwhile
        }
        composer.toField.setText("alice@push.server.example");
        composer.subjectField.setText(subject);
        composer.bodyEditor.loadText(body);
        answer(composer, Localizer.findKey("ATTACH_FILE"));
        final FilePickerScreen picker = (FilePickerScreen) ScreenManager.mainCanvas.screen;
        onWorker(new Runnable() {
            public void run() {
                picker.callback.onError(url);
            }
        });
        answer(composer, Localizer.findKey("SEND"));
        return arrived(subject);
    }

    @Test
    public void aNewMailWithAFileOfThePhoneIsSent() throws Exception {
        int sent = client.countMessages("Sent");
        EmailMessage mail = sendWithFile("A file", "See the file.", "file:///root1/hello.txt");
        assertTrue(mail.body, mail.body.indexOf("See the file.") >= 0);
        assertTrue(mail.body, mail.body.indexOf("name=\"hello.txt\" size=\"20\"") >= 0);
        // listed once: the composer's own tag for it is not kept beside the server's
        assertEquals(mail.body.indexOf("hello.txt"), mail.body.lastIndexOf("hello.txt"));
        assertEquals(sent + 1, client.countMessages("Sent"));
        // The next ATTACH_FILE starts in the folder of that file.
        answer(ComposeScreen.compose(folder()), Localizer.findKey("ATTACH_FILE"));
        assertEquals("file:///root1/", ((FilePickerScreen) ScreenManager.mainCanvas.screen).browser.currentPath);
    }

    @Test
    public void aTurnedFilePickerShowsItsSelection() throws Exception {
        File many = new File(Emulator.fileSystem(), "root1/many");
        many.mkdirs();
        for (int i = 0; i < 40; i++) {
            new FileOutputStream(new File(many, "file" + i + ".txt")).close();
        }
        FilePickerScreen picker = new FilePickerScreen(ComposeScreen.compose(folder()), null, false, "file:///root1/many/");
        FileBrowser files = picker.browser;
        for (int i = 0; i < 40; i++) {
            files.handleKeyRepeated(0, Canvas.DOWN); // down to the last file, on a later page
        }
        picker.setSize((short) Screen.height, (short) Screen.width); // the phone is turned
        // the selection goes back to the first row, and the page shown is the one that holds it
        assertEquals(0, files.currentIndex);
        Field shown = PagedItemList.class.getDeclaredField("pageStart");
        shown.setAccessible(true);
        assertEquals(0, shown.getByte(files));
    }

    @Test
    public void aFileWhoseNameIsNotAsciiIsSentWhole() throws Exception {
        FileOutputStream note = new FileOutputStream(new File(Emulator.fileSystem(), "root1/gr\u00fc\u00dfe.txt"));
        note.write("hello from the phone".getBytes());
        note.close();
        EmailMessage mail = sendWithFile("Greetings", "", "file:///root1/gr\u00fc\u00dfe.txt");
        assertTrue(mail.body, mail.body.indexOf("name=\"gr\u00fc\u00dfe.txt\" size=\"20\"") >= 0);
    }

    @Test
    public void aSavedDraftIsReopenedChangedAndSent() throws Exception {
        ComposeScreen composer = ComposeScreen.compose(folder());
        composer.refresh();
        ScreenManager.mainCanvas.show(); // the MIDlet's canvas on the display
        composer.toField.setText("alice@push.server.example");
        composer.subjectField.setText("Draft");
        composer.bodyEditor.loadText("First words.");
        answer(composer, Localizer.findKey("SAVE_AS_DRAFT"));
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
        answer(editor, Localizer.findKey("SEND"));

        arrived("Draft, changed");
        assertEquals(count - 1, Math.max(drafts.count(), 0));
    }
}
