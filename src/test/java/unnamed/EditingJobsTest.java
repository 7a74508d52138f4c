package unnamed;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.quasalio.Midlet;

/**
 * The editing jobs in the program's message view and composer, driven by keys on MicroEmulator's
 * headless device: J21 find text, J22 select/copy/cut/paste/undo, J33 open a link, J41 word
 * prediction on and off, J42 keypad entry, J43 symbol picker.
 */
public class EditingJobsTest {
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    private static DisplayAccess keys;
    /** The URL the MIDlet last handed to the platform. */
    private static String requested;

    @BeforeClass
    public static void device() throws Exception {
        Display display = Emulator.display();
        // The MIDlet reads the project's JAD attributes (key codes), as on the device; platform
        // requests are recorded instead of opening a browser.
        final Properties jad = new Properties();
        jad.load(new FileInputStream("midlet.jad"));
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requested = (String) args[0];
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
        Midlet.getInstance().setUsername("ann@example.org");
        Screen.init(display);
        Localizer.load("en_us", "UTF-8");
        keys = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
    }

    private static void key(int code) throws InterruptedException {
        keys.keyPressed(code);
        keys.keyReleased(code);
        Thread.sleep(50);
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
        System.err.println("menu " + screen.softKeys.getLeftItems() + " row " + row + " layers " + screen.hasLayers());
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        System.err.println("layers " + screen.hasLayers());
        key(FIRE);
        Thread.sleep(200);
    }

    static Object layers(ScreenManager s) throws Exception { Field f = ScreenManager.class.getDeclaredField("layers"); f.setAccessible(true); return f.get(s); }
    private static String selected(TextEditor editor) {
        return editor.document.textBetween(editor.selectionAnchor, editor.hyphenator.getCursor());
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

    /** A received message opened in the message view, as GetEmailAction opens it. */
    private static ComposeScreen view(String body) throws InterruptedException {
        EmailMessage m = new EmailMessage();
        m.id = "1001";
        m.folder = "Inbox";
        m.from = "carol@mail.example";
        m.to = "ann@example.org";
        m.subject = "Lunch";
        m.body = body;
        ComposeScreen view = ComposeScreen.open(folder(), m, (byte) 0);
        view.refresh();
        Thread.sleep(100);
        assertSame(view.bodyEditor, view.getEditor());
        return view;
    }

    /** A new message as MailCommandHandler opens it, with the focus moved down to the body. */
    private static ComposeScreen compose() throws InterruptedException {
        ComposeScreen composer = ComposeScreen.compose(folder());
        composer.show();
        Thread.sleep(100);
        for (int i = 0; i < 5 && composer.getEditor() != composer.bodyEditor; i++) {
            key(DOWN);
        }
        assertSame(composer.bodyEditor, composer.getEditor());
        return composer;
    }

    @Test
    public void j21FindTextThenNextThenStartAgain() throws Exception {
        ComposeScreen view = view("At noon\nor at one");
        menu(view, "SEARCH_TEXT");
        assertTrue(view.hasLayers());
        type("28");
        Object dlg = ((java.util.Vector) layers(view)).elementAt(0); Field sf = dlg.getClass().getDeclaredField("searchField"); sf.setAccessible(true);
        EditField fld = (EditField) sf.get(dlg); Field sc = dlg.getClass().getDeclaredField("screen"); sc.setAccessible(true); ScreenManager in = (ScreenManager) sc.get(dlg);
        System.err.println("layer " + layers(view) + " field [" + fld.documentText() + "] focused " + in.getFocusedItem() + " " + fld);
        // The dialog's left soft key searches and selects the first match.
        key(ScreenManager.keyLeft);
        Thread.sleep(200);
        TextEditor body = view.bodyEditor;
        System.err.println("after search layers " + view.hasLayers() + " anchor " + body.selectionAnchor + " caret " + body.hyphenator + " text " + TextEditor.getSearchText(body));
        assertEquals("At", selected(body));
        assertEquals(0, body.hyphenator.getCursor().paragraphIndex);
        // The right soft key now reads SEARCH_NEXT and finds the next one.
        assertEquals(Localizer.findKey("SEARCH_NEXT"), view.softKeys.rightLabel);
        key(ScreenManager.keyRight);
        Thread.sleep(200);
        assertEquals("at", selected(body));
        assertEquals(1, body.hyphenator.getCursor().paragraphIndex);
        // No more: the not-found question; YES starts again from the top.
        key(ScreenManager.keyRight);
        Thread.sleep(200);
        assertTrue(view.hasLayers());
        key(ScreenManager.keyLeft);
        Thread.sleep(200);
        assertFalse(view.hasLayers());
        assertEquals("At", selected(body));
        assertEquals(0, body.hyphenator.getCursor().paragraphIndex);
    }
}
