/*
 * Tests ComposeScreen's reply, reply-all, forward and view modes, body zoom, recipient checking
 * and draft saving on MicroEmulator's headless device. Each test opens its own screen from a fresh
 * received() message, and the mode byte picks the kind of screen. The draft tests count the rows
 * in the Drafts store before and after each save, to show that a save rewrites a row in place.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.folder;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reply / reply all / forward, zoom, a bad address refused, draft saved and discarded. */
public class ComposeScreenTest {

    @BeforeClass
    public static void device() throws Exception {
        Emulator.screens("ann@example.org");
    }

    /**
     * Builds a new message on each call, so no test sees another's edits. The own address appears
     * in both to and replyTo, so reply-all has something to drop.
     */
    private static EmailMessage received() {
        EmailMessage m = new EmailMessage();
        m.id = "1001";
        m.folder = "Inbox";
        m.from = "carol@mail.example";
        m.snippet = "ann@example.org";
        m.to = "ann@example.org, dave@mail.example";
        m.replyTo = "erin@mail.example, ann@example.org";
        m.subject = "Lunch";
        m.body = "At noon?";
        return m;
    }

    @Test
    public void replyReplyAllAndForwardCarryPrefixQuoteAndRecipients() {
        // Mode byte 1 replies. The subject gets "Re: ", To is only the sender, and the body quotes
        // the original below the dashed separator.
        ComposeScreen reply = ComposeScreen.open(null, received(), (byte) 1);
        assertEquals("Re: Lunch", reply.subjectField.editField.documentText());
        assertEquals("carol@mail.example", reply.toField.editField.documentText());
        String body = reply.bodyEditor.documentText();
        assertTrue(body, body.indexOf("------Original Message------") >= 0);
        assertTrue(body, body.indexOf("At noon?") >= 0);

        // Mode byte 4 replies to all. To is from plus to without ann, which gives "carol…, dave…",
        // and Cc is replyTo without ann, which gives "erin…".
        ComposeScreen all = ComposeScreen.open(null, received(), (byte) 4);
        // the own address (snippet) is left out of To and Cc
        assertEquals("carol@mail.example, dave@mail.example", all.toField.editField.documentText());
        assertEquals("erin@mail.example", all.ccField.editField.documentText());

        // Mode byte 2 forwards. The subject gets "Fwd: " and To starts empty.
        ComposeScreen forward = ComposeScreen.open(null, received(), (byte) 2);
        assertEquals("Fwd: Lunch", forward.subjectField.editField.documentText());
        assertEquals("", forward.toField.editField.documentText());
    }

    @Test
    public void forwardFromTheViewTakesKeysInToAndSubject() throws Exception {
        // Mode byte 0 opens the message read-only, with folder() as the screen to go back to.
        // FORWARD then makes the fields take keys.
        ComposeScreen screen = ComposeScreen.open(folder(), received(), (byte) 0);
        screen.onResult(Localizer.findKey("FORWARD"));
        screen.toField.handleKeyPressed('2', 0); // "a" on the keypad
        screen.subjectField.handleKeyPressed('2', 0);
        // The 1300 ms pause lets the multi-tap timer commit the pending letters. As the assertion
        // shows, the subject's "A" goes in capitalised at the start of the existing text.
        Thread.sleep(1300); // the multi-tap timer commits it
        assertEquals("a", screen.toField.editField.documentText());
        assertEquals("AFwd: Lunch", screen.subjectField.editField.documentText());
    }

    /**
     * The timeout makes the test fail instead of hanging.
     */
    @Test(timeout = 10000)
    public void zoomStepsTheBodyFont() {
        ComposeScreen view = ComposeScreen.open(null, received(), (byte) 0);
        // INC_ZOOM must give a taller line than this font, and DEC_ZOOM must return to exactly
        // this height.
        TextFont normal = view.bodyEditor.font;
        view.onResult(Localizer.findKey("INC_ZOOM"));
        assertTrue(view.bodyEditor.font.getLineHeight() > normal.getLineHeight());
        view.onResult(Localizer.findKey("DEC_ZOOM"));
        assertEquals(normal.getLineHeight(), view.bodyEditor.font.getLineHeight());
    }

    @Test
    public void aBadAddressIsRefusedWithError65() {
        ComposeScreen composer = ComposeScreen.compose(null);
        // setText skips key entry. validateRecipients must throw a CodedException with code 65 and
        // the invalid-address text.
        composer.toField.setText("not an address");
        try {
            composer.validateRecipients();
            fail("accepted a bad address");
        } catch (CodedException e) {
            assertEquals(65, e.code);
            assertTrue(e.getMessage().indexOf("Invalid e-mail address.") >= 0);
        }
        composer.toField.setText("bob@push.server.example");
        // A well-formed address must pass without throwing.
        composer.validateRecipients();
    }

    @Test
    public void draftAutoSavedSavedInPlaceThenDiscardedOnBack() throws Exception {
        EntryStore drafts = new EntryStore("Drafts");
        ComposeScreen composer = ComposeScreen.compose(folder());
        // saved already counts the row that this composer's auto-save wrote.
        Thread.sleep(300); // the auto-save runs once at once (and earlier screens' have run)
        int saved = drafts.count();
        composer.toField.setText("bob@push.server.example");
        composer.subjectField.setText("Plans");
        composer.onResult(Localizer.findKey("SAVE_AS_DRAFT"));
        // the auto-saved entry is rewritten, not duplicated
        assertEquals(saved, drafts.count());
        // Rows 0 to saved-1 are every row. subject2 holds the To address, and exactly one row may
        // match.
        Vector entries = drafts.loadEntries(0, saved - 1);
        int found = 0;
        for (int i = 0; i < entries.size(); i++) {
            MailRecord entry = (MailRecord) entries.elementAt(i);
            if ("Plans".equals(entry.subject) && "bob@push.server.example".equals(entry.subject2)) {
                found++;
            }
        }
        assertEquals(1, found);

        // YES on the discard question deletes the saved draft
        new ConfirmAction3(composer).onResult(Localizer.findKey("YES"));
        assertEquals(saved - 1, Math.max(drafts.count(), 0));
    }

    @Test
    public void anEditedDraftIsSavedOverItsOldCopy() throws Exception {
        EntryStore drafts = new EntryStore("Drafts");
        ComposeScreen composer = ComposeScreen.compose(folder());
        composer.subjectField.setText("Trip");
        composer.bodyEditor.loadText("old text");
        composer.onResult(Localizer.findKey("SAVE_AS_DRAFT"));
        int saved = drafts.count();
        // loadEntry fills the row in, as the check loop below does before it reads the body, and
        // then ComposeScreen2 edits it.
        MailRecord draft = (MailRecord) drafts.loadEntries(0, 0).elementAt(0);
        drafts.loadEntry(draft);

        ComposeScreen2 editor = new ComposeScreen2();
        editor.openMessage(new MailboxScreen("Drafts"), draft);
        editor.bodyEditor.loadText("new text");
        Thread.sleep(300); // the time an auto-save at opening would take
        // Opening the draft for editing must not add a row before SAVE.
        assertEquals(saved, drafts.count()); // no second row if the program ends before SAVE
        editor.onResult(Localizer.findKey("SAVE"));
        assertEquals(saved, drafts.count());
        Vector entries = drafts.loadEntries(0, saved - 1);
        for (int i = 0; i < entries.size(); i++) {
            MailRecord entry = (MailRecord) entries.elementAt(i);
            drafts.loadEntry(entry);
            // No row may still hold the old body, so SAVE replaced the old copy.
            assertFalse(entry.body, "old text".equals(entry.body));
        }
    }
}
