package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The text engine's rules: the symbol list of an edit field on MicroEmulator's headless device, the
 * layout of a message body with links and an attachment, and editing, undo, search and prediction.
 * The jobs themselves run through the composer in EditingJobsTest.
 */
public class TextEngineTest {
    private static DisplayAccess keys;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.screens(null);
        keys = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
    }

    @Test
    public void symbolPickerInsertsTheChosenSymbol() throws Exception {
        ScreenManager form = new ScreenManager();
        EditField field = new EditField((short) 200, (short) 100);
        form.addItem(field);
        ScreenManager.mainCanvas.show();
        form.refresh();
        form.setFocusedItem(field);

        // An edit field gets the list without the newline entry: right from '.' is ','.
        assertTrue(field.onResult(Localizer.findKey("INSERT_SYMBOL")));
        assertTrue(form.hasLayers());
        keys.keyPressed(-4);
        keys.keyReleased(-4);
        keys.keyPressed(-5);
        keys.keyReleased(-5);
        Thread.sleep(100);
        assertFalse(form.hasLayers());
        assertEquals(",", field.documentText());
    }

    @Test
    public void aCompletionInAnEmptyFieldIsPlaced() throws Exception {
        ScreenManager form = new ScreenManager();
        EditField address = ActionHandler.newCompactSingleField(Fonts.getDefaultFont(), ContactStore.createDomains(), (short) 120);
        form.addItem(address);
        ScreenManager.mainCanvas.show();
        form.refresh();
        form.setFocusedItem(address);
        // 4 in the empty field: a pending g, whose completion "mail.com" from the domains is
        // placed and brings up the popup.
        keys.keyPressed('4');
        keys.keyReleased('4');
        Thread.sleep(100);
        assertTrue(form.hasLayers());
    }

    @Test
    public void anInlineCompletionEndsAfterTheTypedWordOnTheCaretLine() {
        TextEditor editor = new TextEditor("ab\nHe", (short) 200, (short) 100, true);
        editor.hyphenator.setOffset(1, 2);
        // "llo" is not in the text; the prediction's popup starts where "Hello" ends.
        short[] end = editor.document.measure(editor.hyphenator, "llo");
        assertEquals(editor.getLeftPadding() - 1 + editor.font.stringWidth("Hello"), end[0]);
        assertEquals(editor.font.getLineHeight(), end[1]);
    }

    @Test
    public void messageBodyLaysOutLinksAndAnAttachment() {
        String link = "<urlmobiquus urilen=20 uri=http://a.example/doc textlen=4 text=docs />";
        String attach = "<attach id=\"m1_2\" name=\"photo.jpg\" size=\"2048\" type=\"0\" mimetype=\"image/jpeg\">";
        String body = "Hello\nsee " + link + " or http://b.example/y today\n" + attach;
        TextEditor reader = new TextEditor(body, (short) 120, (short) 200, false);

        Vector paragraphs = reader.document.getParagraphs();
        assertEquals(3, paragraphs.size());
        Paragraph line = (Paragraph) paragraphs.elementAt(1);
        assertEquals(5, line.size());
        assertEquals("see ", line.componentAt(0).getText());
        LinkText tagged = (LinkText) line.componentAt(1);
        assertEquals("docs", tagged.getText());
        assertEquals("http://a.example/doc", tagged.uri);
        assertEquals(" or ", line.componentAt(2).getText());
        LinkText bare = (LinkText) line.componentAt(3);
        assertEquals("http://b.example/y", bare.uri);
        assertEquals(" today", line.componentAt(4).getText());
        Paragraph last = (Paragraph) paragraphs.elementAt(2);
        AttachmentItem item = (AttachmentItem) last.componentAt(0);
        assertEquals("m1_2", item.attachId);

        // At 120 pixels the second paragraph wraps onto more than one line, every character on one.
        TextPager pager = line.getPager();
        assertTrue(pager.pages.size() > 1);
        int laidOut = 0;
        for (int i = 0; i < pager.pages.size(); i++) {
            laidOut += pager.getPage(i).length();
        }
        assertEquals(line.offsetOf((Component) null), laidOut);

        // The text is written back with the link markup and the bare URL as they came in.
        String text = reader.documentText();
        assertTrue(text.startsWith("Hello\nsee " + link + " or http://b.example/y today\n<attach id=\"m1_2\""));
    }

    @Test
    public void backspaceJoinsParagraphsAndUndoRestoresThem() {
        TextEditor editor = new TextEditor("ab\ncd", (short) 200, (short) 100, true);
        editor.hyphenator.setOffset(1, 0);
        editor.deleteBackward();
        assertEquals("abcd", editor.documentText());
        assertEquals(2, editor.hyphenator.getAbsoluteOffset());

        editor.hyphenator.setOffset(0, 4);
        editor.deleteBackward();
        assertEquals("abc", editor.documentText());

        assertTrue(editor.onResult(Localizer.findKey("UNDO")));
        assertEquals("abcd", editor.documentText());
        assertTrue(editor.onResult(Localizer.findKey("UNDO")));
        assertEquals("ab\ncd", editor.documentText());
    }

    @Test
    public void anAttachmentAtTheTopOfTheBodyIsDeleted() {
        String attach = "<attach id=\"m1_2\" name=\"photo.jpg\" size=\"2048\" type=\"0\" mimetype=\"image/jpeg\">";
        TextEditor editor = new TextEditor(attach + "\nHello", (short) 200, (short) 100, true);
        editor.deleteBackward();
        assertEquals("Hello", editor.documentText());
    }

    @Test
    public void aCutIntoALinkLineTakesAllTheSelectedText() {
        TextEditor editor = new TextEditor("one\nsee http://b.example/y today", (short) 200, (short) 100, true);
        editor.hyphenator.setOffset(0, 1);
        assertTrue(editor.onResult(Localizer.findKey("BEGIN_SELECTION")));
        // item 2 of the second paragraph is " today": the selection ends after its space
        editor.hyphenator.setOffset(1, 23);
        assertTrue(editor.onResult(Localizer.findKey("CUT")));
        assertEquals("otoday", editor.documentText());
    }

    @Test
    public void passwordFieldShowsStarsAndEditsTheTextItWasLoadedWith() {
        EditField password = ActionHandler.newCompactSingleField(Fonts.getDefaultFont(), null, (short) 120);
        password.resetSelection();
        password.document.insertText("pw", password.hyphenator, true);
        Paragraph line = (Paragraph) password.document.getParagraphs().elementAt(0);
        assertEquals("**", line.componentAt(0).getText());
        assertEquals("pw", password.documentText());

        // After loadText, as after a failed login, backspace works on the loaded text.
        password.loadText("wrong");
        password.hyphenator.setOffset(0, 5);
        password.deleteBackward();
        assertEquals("wron", password.documentText());
    }

    @Test
    public void searchSelectsTheMatchForCopyAndPasteReplacesASelection() {
        TextEditor editor = new TextEditor("one two\nthree Two", (short) 200, (short) 100, true);
        // A case-sensitive search passes over "two" and selects "Two" in the next paragraph.
        assertNotNull(editor.searchForward("Two", true, false));
        assertEquals(1, editor.hyphenator.getCursor().paragraphIndex);
        assertTrue(editor.onResult(Localizer.findKey("COPY")));
        assertEquals("Two", SharedStringHolder.getInstance().getValue());
        assertNull(editor.searchForward("four", false, false));

        // A selection from the start of the text into the second paragraph is replaced by the paste.
        editor.hyphenator.setOffset(0, 0);
        assertTrue(editor.onResult(Localizer.findKey("BEGIN_SELECTION")));
        editor.hyphenator.setOffset(1, 6);
        assertTrue(editor.onResult(Localizer.findKey("PASTE")));
        assertEquals("TwoTwo", editor.documentText());
    }

    @Test
    public void dictionaryCompletesTheTypedPrefix() {
        WordPredictor.load("1\n5\naeo|áéó\nh|ello,elp,ouse\nc|afé,at\n");
        WordPredictor predictor = WordPredictor.getInstance();
        Vector words = predictor.complete("hel");
        assertEquals(2, words.size());
        assertEquals("hello", words.elementAt(0));
        assertEquals("help", words.elementAt(1));
        // A plain letter also matches its accented spelling; a space ends the word.
        assertEquals("café", predictor.complete("cafe").elementAt(0));
        assertNull(predictor.complete("hel "));
        assertNull(predictor.complete("x"));
        WordPredictor.reset();
    }
}
