package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quasalio.Midlet;

/**
 * SyncClient against the stand-in push server (stubs/pushserver) over a socket on this machine:
 * push.server.example is mapped to this machine by the hosts file stubs/hosts.
 */
public class SyncClientTest {
    private static SyncClient client;

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.display();
        Localizer.load("en_us", "UTF-8");
        // SyncClient reads the JAD attributes through the running Midlet (none set here: socket
        // probe, no roaming check, version 9999).
        Field instance = Midlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new Midlet());
        startServer();
        LoginSettings login = logInAlice();
        client = SyncClient.getInstance();
        assertEquals("alice@push.server.example", SyncClient.getAccountNames().elementAt(0));
        // as the login screen does: the push loop keeps the login for the code 3 re-login
        Connection2.start(login);
        Connection2.stop();
    }

    @AfterClass
    public static void serverDown() {
        server.stop();
    }

    @Test
    public void sendsAMailWithAnAttachmentThatComesBackWhole() throws Exception {
        // a recorded voice mail, as the recorder leaves it in its RMS store
        byte[] audio = new byte[20000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        VoiceMail voice = new VoiceMail("alice@push.server.example", 1);
        RmsOutputStream recording = new RmsOutputStream(voice.accountId);
        recording.write(audio);
        recording.close();
        Vector parts = new Vector();
        parts.addElement(voice);

        client.syncFolder("Inbox");
        EmailMessage sent = new EmailMessage();
        byte status = client.sendMessage("outbox-1", "alice@push.server.example", "Voice | test", "Listen", parts, sent);
        assertEquals(0, status);

        // sent to herself: the new mail comes in with the next header sync
        assertEquals(1, client.syncFolder("Inbox"));
        Vector newest = client.fetchMessages("Inbox", 0, 0);
        EmailMessage mail = (EmailMessage) newest.elementAt(0);
        assertEquals("Voice | test", mail.subject);
        client.downloadBody(mail, false);
        assertTrue(mail.body.indexOf("Listen") >= 0);
        assertTrue(mail.body, mail.body.indexOf("name=\"" + voice.getName() + "\"") >= 0);
        String tag = "<attach id=\"";
        int at = mail.body.indexOf(tag);
        assertTrue(mail.body, at >= 0);
        String attachmentId = mail.body.substring(at + tag.length(), mail.body.indexOf('"', at + tag.length()));

        ByteArrayOutputStream download = new ByteArrayOutputStream();
        client.fetchAttachment(attachmentId, download);
        assertArrayEquals(audio, download.toByteArray());
    }

    @Test
    public void longPollAnswersWhenNewMailArrives() throws Exception {
        client.syncFolder("Inbox"); // the local store has everything: the poll has to wait
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                server.deliver("dave@mail.example", "alice@push.server.example", "Lunch?", "At noon");
            }
        }.start();
        client.setTimeout(60, false);
        long start = System.currentTimeMillis();
        ListCursor poll = client.getCursor(30);
        long waited = System.currentTimeMillis() - start;
        client.setTimeout(30, false);

        assertEquals(1, poll.count);
        assertTrue("answered after " + waited + " ms", waited >= 1000 && waited < 20000);
        assertEquals(1, client.syncFolder("Inbox"));
    }

    @Test
    public void expiredSessionLogsInAgainAndResends() {
        client.syncFolder("Inbox");
        server.dropSessions();
        assertTrue(client.countMessages("Inbox") > 0);

        // a two-letter command keeps its name when the new session id goes in
        server.dropSessions();
        server.deliver("erin@mail.example", "alice@push.server.example", "After expiry", "Hi");
        assertEquals(1, client.syncFolder("Inbox"));
    }
}
