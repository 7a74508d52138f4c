/*
 * Drives the mail screens end to end: each test gets a freshly started push server, logs Alice in
 * through the Midlet and then acts through soft-key commands (press), game-action keys on the
 * current folder list (key) and dialog answers. It then checks what the screens, the record stores
 * and the server hold. Several helpers read private fields by reflection, such as the screen's
 * layer stack and the list's rows and row height, because the tests need values those classes do
 * not expose. Tests that wait on background work, such as outbox sending or pushed mail, poll with
 * short sleeps and a bounded number of tries, then call idle before asserting.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quasalio.Midlet;

import pushserver.PushServer;

/**
 * Alice's folders and the mail menu after a
 * login through the Midlet, each test against a fresh stand-in server with its sample mailboxes.
 */
public class MailFolderTest {

    /**
     * The emulated device is set up once for the class, while the server is restarted for every
     * test.
     */
    @BeforeClass
    public static void device() throws Exception {
        Emulator.device();
    }

    @Before
    public void freshServer() throws Exception {
        // A new server for each test comes with its sample mailboxes again, so deliveries, sends
        // and deletions in one test do not carry into the next.
        startServer();
    }

    @After
    public void serverDown() {
        stopServer();
    }

    /**
     * The cast expects the Inbox to be the screen shown after login, so it throws if login lands
     * elsewhere; the deletion test calls this a second time to check what survives a restart.
     */
    static InboxScreen inbox() throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "alice123", false);
        return (InboxScreen) current();
    }

    /** A key with this game action on the list of the current folder screen. */
    static void key(final int gameAction) throws Exception {
        // Calls the list's repeat handler with key code 0, so only the game action counts; idle
        // afterwards lets a folder switch or redraw settle before the caller reads current().
        final MailListScreen list = ((MailScreen) current()).getList();
        list.handleKeyRepeated(0, gameAction);
        idle();
    }

    static String selectedSubject() {
        // Casts the current screen to MailScreen, so it throws a ClassCastException while a
        // non-mail screen such as an alert is shown.
        return ((MailScreen) current()).getList().getSelectedItem().subject;
    }

    /** The dialog the current screen shows on top, found as the screen keeps it. */
    static Object topLayer() throws Exception {
        // layers is private to ScreenManager; the last element is the most recently pushed layer,
        // and lastElement throws if no layer is open.
        Field f = ScreenManager.class.getDeclaredField("layers");
        f.setAccessible(true);
        Vector layers = (Vector) f.get(current());
        return layers.lastElement();
    }

    @Test
    public void theInboxListsTheNewestMailFirst() throws Exception {
        InboxScreen inbox = inbox();
        // The sample Inbox holds six mails and the newest one is selected at start.
        assertEquals(6, inbox.getList().getItemCount());
        assertEquals("Files for the project", selectedSubject());
    }

    @Test
    public void sizesBelowOneKilobyteShowHundredthsWithTwoDigits() throws Exception {
        startInEnglish();
        // 23 bytes is 23/1024, about 0.022 KB, shown as 0.02KB; 512 bytes is exactly 0.5 KB,
        // padded to two decimals as 0.50KB.
        assertEquals("0.02KB", TimeFormat.formatSize(23));
        assertEquals("0.50KB", TimeFormat.formatSize(512));
    }

    @Test
    public void nextAndPreviousPageMoveThroughALongInbox() throws Exception {
        // Twenty more mails make 26 in all, more than one page, so each paging command has a page
        // to move to.
        for (int i = 1; i <= 20; i++) {
            server.deliver("carol@mail.example", "alice@push.server.example", "Note " + i, "text " + i);
        }
        InboxScreen inbox = inbox();
        assertEquals(26, inbox.getList().getItemCount());
        assertEquals("Note 20", selectedSubject());
        long newest = inbox.getList().getSelectedItem().timestamp;
        press("NEXT_PAGE");
        assertTrue(selectedSubject().startsWith("Note "));
        long second = inbox.getList().getSelectedItem().timestamp;
        assertTrue(second < newest - 1);
        // the previous page comes back with its last row selected
        press("PREVIOUS_PAGE");
        // Relies on consecutive mails being exactly one timestamp unit apart, so the previous
        // page's last row is the mail just newer than the next page's first row.
        assertEquals(second + 1, inbox.getList().getSelectedItem().timestamp);
        press("LAST_PAGE");
        assertTrue(inbox.getList().getSelectedItem().timestamp < second);
        press("FIRST_PAGE");
        assertEquals("Note 20", selectedSubject());
    }

    @Test
    public void leftAndRightGoRoundTheFolders() throws Exception {
        inbox();
        // RIGHT goes from the Inbox to Drafts, Outbox, Sent and back to the Inbox; LEFT from the
        // Inbox wraps round to Sent.
        key(Canvas.RIGHT);
        assertEquals("Drafts", ((MailboxScreen) current()).getFolderName());
        key(Canvas.RIGHT);
        assertEquals("Outbox", ((MailboxScreen) current()).getFolderName());
        key(Canvas.RIGHT);
        assertTrue(current() instanceof SentForm);
        key(Canvas.RIGHT);
        assertTrue(current() instanceof InboxScreen);
        key(Canvas.LEFT);
        assertTrue(current() instanceof SentForm);
    }

    @Test
    public void fireInAnEmptyFolderWhileTheAdIsHiddenDoesNothing() throws Exception {
        inbox();
        // MONITORIZE minimises the app; the restore right after starts the hidden-ad period,
        // during which FIRE on the empty Drafts list must leave that same screen current.
        press("MONITORIZE");
        Midlet.getInstance().maximizeApp(); // a restore hides the ad for three seconds
        key(Canvas.RIGHT);
        MailScreen drafts = (MailScreen) current();
        assertEquals(0, drafts.getList().getItemCount());
        key(Canvas.FIRE);
        assertSame(drafts, current());
    }

    @Test
    public void theSentFolderListsWhatWasSent() throws Exception {
        inbox();
        key(Canvas.LEFT);
        MailListScreen list = ((SentForm) current()).getList();
        assertEquals(1, list.getItemCount());
        assertEquals("Re: Holiday photos", selectedSubject());
        // two mails sent from it join its rows, newest first
        for (int i = 1; i <= 2; i++) {
            press("NEW_MAIL");
            ComposeScreen composer = (ComposeScreen) current();
            composer.toField.setText("bob@push.server.example");
            composer.subjectField.setText("From sent " + i);
            press("SEND");
            // Polls up to 100 times at 50 ms, about 5 s, until the list grows past i rows, and
            // goes on even if it never does; the size check below decides.
            for (int t = 0; t < 100 && list.getItemCount() == i; t++) {
                Thread.sleep(50); // the Outbox sends in the background
            }
            idle();
        }
        // items is private, so the rows are read by reflection to check their order, with the
        // newest at index 0 and the older sample reply last.
        Field rows = MailListScreen.class.getDeclaredField("items");
        rows.setAccessible(true);
        Vector shown = (Vector) rows.get(list);
        assertEquals(3, shown.size());
        assertEquals("From sent 2", ((EmailMessage) shown.elementAt(0)).subject);
        assertEquals("Re: Holiday photos", ((EmailMessage) shown.elementAt(2)).subject);
    }

    @Test
    public void aDeletedMailIsGoneAfterARestart() throws Exception {
        inbox();
        // With nothing marked, the delete asks about the selected mail with the plain
        // CONFIRM_DELETE text.
        press("DELETE_EMAIL_LIST");
        assertEquals(Localizer.findKey("CONFIRM_DELETE"), dialogText());
        pressDialog("YES");
        // After the deletion the selection moves on to the next mail, the voice mail.
        assertEquals("Voice mail from +1 555 0100", selectedSubject());
        inbox();
        // Five of the six sample mails remain after starting and logging in again.
        assertEquals(5, ((InboxScreen) current()).getList().getItemCount());
        assertEquals("Voice mail from +1 555 0100", selectedSubject());
    }

    @Test
    public void markedMailsAreDeletedTogetherAndUnmarkingForgetsThem() throws Exception {
        inbox();
        press("MARK_ALL");
        press("DELETE_EMAIL_LIST");
        // With all six marked the dialog counts them; after UNMARK_ALL the single-mail text is
        // back, which shows the marks were cleared.
        assertEquals("Delete 6 e-mails?", dialogText());
        pressDialog("NO");
        press("UNMARK_ALL");
        press("DELETE_EMAIL_LIST");
        assertEquals(Localizer.findKey("CONFIRM_DELETE"), dialogText());
        pressDialog("NO");
    }

    @Test
    public void refreshWithNothingNewSaysSo() throws Exception {
        inbox();
        // Nothing was delivered since login, so a refresh reports no new mail.
        press("REFRESH");
        assertTrue(dialogText().startsWith(Localizer.findKey("YOU_DONT_HAVE")));
    }

    @Test
    public void mailsOfOneSecondAreNotNewAgainAfterARestart() throws Exception {
        // Four deliveries in a row give mails within the same second; after the restart the stored
        // marker must still treat every one of them as already seen.
        for (int i = 1; i <= 4; i++) {
            server.deliver("bob@push.server.example", "alice@push.server.example", "Tie " + i, "tie");
        }
        inbox();
        start(false); // the marker now comes from the phone's store
        logIn("alice@push.server.example", "alice123", false);
        press("REFRESH"); // with the marker at the newest, nothing is new
        assertTrue(dialogText().startsWith(Localizer.findKey("YOU_DONT_HAVE")));
    }

    @Test
    public void searchOpensTheMatchesOrSaysThereAreNone() throws Exception {
        inbox();
        press("SEARCH");
        // The search dialog opens as a layer over the Inbox, not as a screen of its own, so it is
        // taken from the layer stack.
        SearchScreen search = (SearchScreen) topLayer();
        Field field = SearchScreen.class.getDeclaredField("searchField");
        field.setAccessible(true);
        ((EditField) field.get(search)).loadText("nothing like this");
        answer(search, Localizer.findKey("SEARCH"));
        assertEquals(Localizer.findKey("NO_MATCHES"), dialogText());
        ((EditField) field.get(search)).loadText("photos");
        answer(search, Localizer.findKey("SEARCH"));
        // A matching term replaces the Inbox with a results screen whose selected row is the
        // match.
        assertTrue(current() instanceof SearchResultsScreen);
        assertEquals("Holiday photos", selectedSubject());
    }

    @Test
    public void everyRowOfAPageEndsAboveTheSoftKeys() throws Exception {
        InboxScreen inbox = inbox();
        MailListScreen list = inbox.getList();
        Field rowHeight = MailListScreen.class.getDeclaredField("rowHeight");
        rowHeight.setAccessible(true);
        // under the folder header, as the screen lays them out
        int bottom = inbox.getItem(0).getHeight() + list.getItemsPerPage() * rowHeight.getByte(list);
        assertTrue(bottom <= Screen.height - inbox.softKeys.getHeight());
        // the font chosen in the settings lays the rows out at once
        Fonts.setDefaultSize((byte) 1);
        TextFont medium = Fonts.getDefaultFont();
        inbox.reload();
        // The size goes back to small before the assertion, so a failure does not leave later
        // tests laid out with the medium font.
        Fonts.setDefaultSize((byte) 0); // small again for the next tests
        // After reload the rows must be at least two medium baselines high, which shows the new
        // font took effect at once.
        assertTrue(rowHeight.getByte(list) >= 2 * medium.getBaseline());
    }

    @Test
    public void accountInfoShowsTheQuota() throws Exception {
        inbox();
        press("ACCOUNT_INFO");
        BandwidthScreen info = (BandwidthScreen) current();
        // buildPage builds the quota tab directly; its fifth item is expected to be the quota text
        // in megabytes.
        PageView quota = info.buildPage(Localizer.findKey("TAB_QUOTA"));
        assertTrue(((TextElement) quota.getItem(4)).text.endsWith(" MB"));
    }

    @Test
    public void newMailIsAnnouncedAndShownFirst() throws Exception {
        inbox();
        server.deliver("carol@mail.example", "alice@push.server.example", "Pushed to you", "hello");
        // Polls up to 100 times at 100 ms, about 10 s, comparing only a prefix as long as
        // YOU_HAVE, because the full text also carries the count.
        for (int i = 0; i < 100 && !Localizer.findKey("YOU_HAVE").equals(dialogTextOrNull()); i++) {
            Thread.sleep(100);
        }
        assertTrue(dialogText().startsWith(Localizer.findKey("YOU_HAVE") + " 1 "));
        pressDialog("CONTINUE");
        // CONTINUE removes the dialog and leaves the Inbox with the pushed mail selected first.
        assertFalse(current().hasLayers());
        assertEquals("Pushed to you", selectedSubject());
    }

    static String dialogTextOrNull() throws Exception {
        String text = dialogText();
        // Cuts the text to the length of YOU_HAVE so the polling loop can compare it whole;
        // shorter texts stay as they are and null passes through.
        return text == null ? null : text.substring(0, Math.min(text.length(), Localizer.findKey("YOU_HAVE").length()));
    }

    @Test
    public void minimiseHidesTheAppAndRestoreBringsTheInboxBack() throws Exception {
        InboxScreen inbox = inbox();
        press("MONITORIZE");
        assertTrue(Midlet.getInstance().isMinimized());
        Midlet.getInstance().maximizeApp();
        assertFalse(Midlet.getInstance().isMinimized());
        // Restoring must bring back the very same Inbox instance, not a newly built one.
        assertSame(inbox, current());
    }

    @Test
    public void aboutAndHelpShowTheirTextsAndOkGoesBack() throws Exception {
        InboxScreen inbox = inbox();
        press("ABOUT");
        assertTrue(current() instanceof AlertScreen);
        press("OK");
        // OK on the About alert returns to the Inbox instance it was opened from.
        assertSame(inbox, current());
        press("HELP");
        assertTrue(current() instanceof AlertScreen);
    }

    @Test
    public void exitAsksFirstAndNoStays() throws Exception {
        InboxScreen inbox = inbox();
        press("EXIT");
        assertEquals(Localizer.findKey("EXIT_CONFIRMATION"), dialogText());
        pressDialog("NO");
        assertSame(inbox, current());
        // NO on the exit confirmation keeps the app running and not minimised.
        assertFalse(Midlet.getInstance().isMinimized());
    }

    @Test
    public void aMailQueuedWhileTheServerIsDownIsSentFromTheOutboxLater() throws Exception {
        inbox();
        // The port is kept so the server can be started again at the address the app already uses.
        int port = server.getPort();
        server.stop();
        press("NEW_MAIL");
        ComposeScreen composer = (ComposeScreen) current();
        composer.toField.setText("bob@push.server.example");
        composer.subjectField.setText("Queued");
        composer.bodyEditor.loadText("Sent later.");
        press("SEND");
        Thread.sleep(500); // the background attempt fails at once: nothing listens on the port
        idle();
        // The failed attempt leaves the mail in the Outbox record store.
        assertEquals(1, new EntryStore("Outbox").count());
        server = PushServer.start(port);
        // Two RIGHTs from the Inbox reach the Outbox, which lists the queued mail.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        assertEquals(1, ((MailboxScreen) current()).getList().getItemCount());
        // FORCE_OUTBOX sends at once, emptying the store; one more RIGHT shows the mail in Sent.
        press("FORCE_OUTBOX");
        assertEquals(0, new EntryStore("Outbox").count());
        key(Canvas.RIGHT);
        assertEquals("Queued", selectedSubject());
    }

    @Test
    public void aQueuedMailIsMovedBackToDrafts() throws Exception {
        inbox();
        int port = server.getPort();
        server.stop();
        // Composing from the Outbox makes the failed send show up in that list as soon as it is
        // queued.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        press("NEW_MAIL");
        ComposeScreen composer = (ComposeScreen) current();
        composer.toField.setText("bob@push.server.example");
        composer.subjectField.setText("Not yet");
        press("SEND");
        Thread.sleep(500); // the background attempt fails at once: nothing listens on the port
        idle();
        server = PushServer.start(port);
        // the Outbox it was written from lists it at once
        assertEquals(1, ((MailScreen) current()).getList().getItemCount());
        // FIRE opens the queued mail on an OutboxScreen, which offers MOVE_TO_DRAFTS.
        key(Canvas.FIRE);
        assertTrue(current() instanceof OutboxScreen);
        press("MOVE_TO_DRAFTS");
        assertEquals(0, new EntryStore("Outbox").count());
        assertEquals(0, ((MailScreen) current()).getList().getItemCount());
        // LEFT from the Outbox reaches Drafts, where the moved mail is now selected.
        key(Canvas.LEFT);
        assertEquals("Not yet", selectedSubject());
        key(Canvas.FIRE);
        press("SEND"); // from Drafts, now that the server is back
        idle();
        Field rows = MailListScreen.class.getDeclaredField("items"); // the rows the list shows
        rows.setAccessible(true);
        // After the send from Drafts, the list no longer shows any row.
        assertEquals(0, ((Vector) rows.get(((MailScreen) current()).getList())).size());
        OutboxSender.send(false); // the Outbox empty for the next test
    }

    @Test
    public void aVoiceMailIsListenedTo() throws Exception {
        inbox();
        start(false); // the list now reads the mail back from the phone's store
        logIn("alice@push.server.example", "alice123", false);
        // DOWN moves from the newest mail to the voice mail, second in the sample Inbox.
        key(Canvas.DOWN);
        assertEquals("Voice mail from +1 555 0100", selectedSubject());
        key(Canvas.FIRE);
        // Opening a mail happens asynchronously, so the view is waited for by its class rather
        // than read from current().
        final ComposeScreen view = (ComposeScreen) waitFor(ComposeScreen.class);
        assertTrue(view.softKeys.getLeftItems().contains("LISTEN"));
        // LISTEN holds the UI worker until the voice mail has played
        RunnableQueue.post(new Runnable() {
            public void run() {
                view.onResult(Localizer.findKey("LISTEN"));
            }
        });
        // Polls up to 100 times at 50 ms for the player to be pushed as a layer on the view; idle
        // then lets the queued work finish.
        for (int i = 0; i < 100 && !view.containsLayer(AudioPlayer.getInstance()); i++) {
            Thread.sleep(50);
        }
        assertTrue(view.containsLayer(AudioPlayer.getInstance()));
        idle();
    }
}
