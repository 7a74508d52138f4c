package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quasalio.Midlet;

/** A draft saved the way ComposeScreen saves it, read back and rewritten through EntryStore. */
public class EntryStoreTest {

    @BeforeClass
    public static void device() throws Exception {
        Emulator.display();
        // The stores are named after the user of the running Midlet.
        Field f = Midlet.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) == null) {
            f.set(null, new Midlet());
        }
        Midlet.getInstance().setUsername("ann@example.org");
        Midlet.midletVersion = "1.3.0"; // startApp reads it from MIDlet-Version; records start with it
    }

    @Test
    public void draftIsStoredReadBackRewrittenAndDeleted() {
        EntryStore drafts = new EntryStore("Drafts");
        EmailMessage message = new EmailMessage();
        message.to = "bob@example.org";
        message.subject = "Lunch";
        message.body = "At noon?";
        MailRecord record = new MailRecord(message, null);
        Vector records = new Vector(1);
        records.addElement(record);
        drafts.addRecords(records);
        assertEquals(1, drafts.count());

        MailRecord read = (MailRecord) drafts.loadEntries(0, drafts.count() - 1).elementAt(0);
        assertEquals(message.id, read.id);
        assertEquals("bob@example.org", read.to);
        assertEquals("Lunch", read.subject);

        MailRecord full = new MailRecord();
        full.recordId = read.recordId;
        drafts.loadEntry(full);
        assertEquals("At noon?", full.body);
        assertEquals("bob@example.org", full.to);

        full.body = "At one?";
        drafts.saveEntry(full);
        MailRecord again = new MailRecord();
        again.recordId = read.recordId;
        drafts.loadEntry(again);
        assertEquals("At one?", again.body);
        assertEquals(1, drafts.count());

        Vector gone = new Vector(1);
        gone.addElement(again);
        drafts.deleteMatching(gone);
        assertEquals(0, drafts.count());
    }
}
