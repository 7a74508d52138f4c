package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.folder;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The editing jobs in the program's message view and composer, driven by keys on MicroEmulator's
 * headless device: find text, select/copy/cut/paste/undo, open a link, word
 * prediction on and off, keypad entry, symbol picker.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditingJobsTest {
    private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Display display;
    private static DisplayAccess keys;

    @BeforeClass
    public static void device() throws Exception {
        display = Emulator.screens("ann@example.org");
        keys = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
    }

    /** A key press and release, then a wait until the work it queued has run. */
    private static void key(int code) throws InterruptedException {
        idle();
        keys.keyPressed(code);
        keys.keyReleased(code);
        idle();
    }

    /**
     * Waits until the device has delivered the keys sent so far and the program's queue has run
     * what they posted (while it runs a task, the screens take no soft keys).
     */
    private static void idle() throws InterruptedException {
        final boolean[] delivered = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                delivered[0] = true;
            }
        });
        for (int i = 0; i < 200 && (!delivered[0] || RunnableQueue.isBusy()); i++) {
            Thread.sleep(20);
        }
    }

    /** Keypad presses; a pause lets the multi-tap timer commit the last character. */
    private static void type(String keypad) throws InterruptedException {
        for (int i = 0; i < keypad.length(); i++) {
            key(keypad.charAt(i));
        }
        Thread.sleep(1300);
    }

    /** MENU, then the command's row in the list and FIRE; the choice runs on the RunnableQueue. */
    private static void menu(ScreenManager screen, String command) throws InterruptedException {
        int row = screen.softKeys.getLeftItems().indexOf(command);
        assertTrue(command + " offered", row >= 0);
        key(ScreenManager.keyLeft);
        assertTrue("menu open", screen.hasLayers());
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    private static String selected(TextEditor editor) {
        return editor.document.textBetween(editor.selectionAnchor, editor.hyphenator.getCursor());
    }

    private static EmailMessage received(String body) {
        EmailMessage m = new EmailMessage();
        m.id = "1001";
        m.folder = "Inbox";
        m.from = "carol@mail.example";
        m.to = "ann@example.org";
        m.subject = "Lunch";
        m.body = body;
        return m;
    }

    /** A received message opened in the message view, as GetEmailAction opens it. */
    private static ComposeScreen view(String body) throws InterruptedException {
        ComposeScreen view = ComposeScreen.open(folder(), received(body), (byte) 0);
        view.refresh();
        focusBody(view);
        return view;
    }

    /** A new message as MailCommandHandler opens it. */
    private static ComposeScreen compose() throws InterruptedException {
        ComposeScreen composer = ComposeScreen.compose(folder());
        composer.show();
        focusBody(composer);
        return composer;
    }

    /** Moves the focus down to the body, as the user does. */
    private static void focusBody(ComposeScreen screen) throws InterruptedException {
        Thread.sleep(100);
        for (int i = 0; i < 5 && screen.getEditor() != screen.bodyEditor; i++) {
            key(DOWN);
        }
        assertSame(screen.bodyEditor, screen.getEditor());
    }

    @Test
    public void findTextThenNextThenStartAgain() throws Exception {
        ComposeScreen view = view("At noon\nor at one");
        menu(view, "SEARCH_TEXT");
        assertTrue(view.hasLayers());
        // 2 8 types "at" into the dialog's field; its left soft key searches (any case) and selects
        // the first match.
        type("28");
        key(ScreenManager.keyLeft);
        TextEditor body = view.bodyEditor;
        assertEquals("At", selected(body));
        assertEquals(0, body.hyphenator.getCursor().paragraphIndex);
        // The right soft key now reads SEARCH_NEXT and finds the next one.
        assertEquals(Localizer.findKey("SEARCH_NEXT"), view.softKeys.rightLabel);
        key(ScreenManager.keyRight);
        assertEquals("at", selected(body));
        assertEquals(1, body.hyphenator.getCursor().paragraphIndex);
        // No more: the not-found question; YES starts again from the top.
        key(ScreenManager.keyRight);
        assertTrue(view.hasLayers());
        key(ScreenManager.keyLeft);
        assertFalse(view.hasLayers());
        assertEquals("At", selected(body));
        assertEquals(0, body.hyphenator.getCursor().paragraphIndex);
    }

    /** The first column right of the red ink that holds dark ink, or -1. */
    private static int inkAfterRed(Image image) {
        int w = image.getWidth(), h = image.getHeight(), lastRed = -1;
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] >> 16 & 0xFF) - (rgb[i] >> 8 & 0xFF) > 0x30) lastRed = Math.max(lastRed, i % w);
        }
        for (int x = lastRed + 1; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if ((rgb[y * w + x] >> 16 & 0xFF) < 0x80) return x;
            }
        }
        return -1;
    }

    private static Image paint(TextLabel label) {
        Image image = Image.createImage(200, 30);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 200, 30);
        g.setColor(0);
        label.render(new GraphicsContext(g));
        return image;
    }

    @Test
    public void theNotFoundTermLeavesTheRestOfItsLineInPlace() throws Exception {
        // As the not-found question draws its line: the quoted term bold and red, the rest after it.
        TextFont font = Fonts.regularSmall();
        TextLabel line = new TextLabel("not \"at\" found", (short) 200, font);
        line.altFont = line.leftAligned = line.reversed = true;
        line.highlightText = "\"at\"";
        line.highlightTextColor = 0xFF0000;
        // " found" alone, red-less, drawn where it belongs: just past the term's bold width
        TextLabel rest = new TextLabel((short) (font.stringWidth("not ") + Fonts.getDefaultBoldFont().stringWidth("\"at\"")),
                (short) 0, " found", (short) 200, font);
        rest.altFont = rest.leftAligned = rest.reversed = true;
        assertEquals(inkAfterRed(paint(rest)), inkAfterRed(paint(line)));
    }

    @Test
    public void selectCopyCutPasteAndUndoInAReply() throws Exception {
        EmailMessage m = received("At noon");
        ComposeScreen reply = ComposeScreen.open(folder(), m, (byte) 1);
        reply.show();
        focusBody(reply);
        TextEditor body = reply.bodyEditor;
        String original = body.documentText();
        // The caret starts before the quote: two empty lines, then the dashes.
        assertTrue(body.isCaretAtStart());
        menu(reply, "BEGIN_SELECTION");
        for (int i = 0; i < 8; i++) {
            key(RIGHT);
        }
        menu(reply, "COPY");
        assertEquals("\n\n------", SharedStringHolder.getInstance().getValue());
        assertEquals(original, body.documentText());

        menu(reply, "BEGIN_SELECTION");
        for (int i = 0; i < 8; i++) {
            key(LEFT);
        }
        menu(reply, "CUT");
        assertEquals("\n\n------", SharedStringHolder.getInstance().getValue());
        assertEquals(original.substring(8), body.documentText());
        menu(reply, "PASTE");
        assertEquals(original, body.documentText());
        menu(reply, "UNDO");
        assertEquals(original.substring(8), body.documentText());
        menu(reply, "UNDO");
        assertEquals(original, body.documentText());
    }

    @Test
    public void fireOnALinkOpensTheBrowser() throws Exception {
        ComposeScreen view = view("see http://b.example/y today");
        Emulator.requested = null;
        // FIRE on plain text opens nothing; five steps right the caret is on the link.
        key(FIRE);
        assertNull(Emulator.requested);
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        key(FIRE);
        assertEquals("http://b.example/y", Emulator.requested);
    }

    @Test
    public void predictionFollowsTheAutocompleteSetting() throws Exception {
        WordPredictor.load("1\n5\n|\nh|ello,elp,ouse\n");
        AppSettings.getInstance().setBacklight(true);
        ComposeScreen composer = compose();
        // The pending H brings up the popup with the words; FIRE takes the first.
        key('4');
        key('4');
        assertTrue(composer.hasLayers());
        key(FIRE);
        assertEquals("Hello", composer.bodyEditor.documentText());

        AppSettings.getInstance().setBacklight(false);
        composer = compose();
        type("44");
        assertFalse(composer.hasLayers());
        assertEquals("H", composer.bodyEditor.documentText());
        WordPredictor.reset();
    }

    @Test
    public void keypadEntryAndBothDeleteKeys() throws Exception {
        ComposeScreen composer = compose();
        // 4 4 shows h, 3 3 commits it and shows e, 9 9 9 commits e and shows y; the pause lets the
        // multi-tap timer commit the y. The first letter is capitalised; # gives a space and after
        // it 5 5 5 a small l.
        type("4433999");
        type("#555");
        assertEquals("Hey l", composer.bodyEditor.documentText());
        // The JAD's key_delete and key_call both delete the character before the caret.
        key(ScreenManager.keyDelete);
        assertEquals("Hey ", composer.bodyEditor.documentText());
        key(ScreenManager.keyCall);
        assertEquals("Hey", composer.bodyEditor.documentText());
    }

    @Test
    public void modeKeyChangesTheModeAndTypesNothing() throws Exception {
        ComposeScreen composer = compose();
        type("4433999");
        // 2 pressed while * is held commits what * left pending, which is no character.
        keys.keyPressed('*');
        type("22");
        keys.keyReleased('*');
        assertEquals("Heyb", composer.bodyEditor.documentText());
    }

    @Test
    public void symbolPickerInsertsIntoTheBody() throws Exception {
        ComposeScreen composer = compose();
        menu(composer, "INSERT_SYMBOL");
        assertTrue(composer.hasLayers());
        // The body's list starts with the newline entry: two steps right is ','.
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        assertFalse(composer.hasLayers());
        assertEquals(",", composer.bodyEditor.documentText());
    }
}
