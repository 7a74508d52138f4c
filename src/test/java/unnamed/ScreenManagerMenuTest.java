package unnamed;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.quasalio.Midlet;

/**
 * A ScreenManager form with a soft-key bar whose left key opens a popup menu (ItemList2), driven by
 * key presses on MicroEmulator's headless device as the MainCanvas receives them.
 */
public class ScreenManagerMenuTest {
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int DOWN = -2;
    private static final int SELECT = -5;

    private static DisplayAccess keys;

    @BeforeClass
    public static void device() throws Exception {
        Display display = Emulator.display();
        // The key codes (key_left, key_right, ...) come from the project's JAD, as on the device.
        final Properties jad = new Properties();
        jad.load(new FileInputStream("midlet.jad"));
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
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
        Screen.init(display);
        // The commands are shown and delivered through Localizer, as the screens do.
        Localizer.load("en", "UTF-8");
        f = Localizer.class.getDeclaredField("store");
        f.setAccessible(true);
        Hashtable strings = ((PropertyLoader) f.get(null)).properties;
        strings.put("MENU", "Menu");
        strings.put("BACK", "Back");
        strings.put("CANCEL", "Cancel");
        strings.put("HELP", "Help");
        strings.put("ABOUT", "About");
        strings.put("EXIT", "Exit");
        keys = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
    }

    /** Records what the soft keys and their menus deliver. */
    static final class Recorder implements ResultCallback {
        final Vector results = new Vector();

        public synchronized boolean onResult(Object result) {
            results.addElement(result);
            notifyAll();
            return true;
        }

        synchronized Object next() throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                wait(100);
            }
            return results.isEmpty() ? null : results.elementAt(0);
        }
    }

    private static void press(int keyCode) throws InterruptedException {
        keys.keyPressed(keyCode);
        keys.keyReleased(keyCode);
        Thread.sleep(50);
    }

    private static ScreenManager form(Recorder recorder, String[] menu) {
        ScreenManager form = new ScreenManager();
        form.setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), Localizer.findKey("BACK"), menu, null, form, recorder));
        form.addItem(new Spacer((short) 10, (short) 10));
        ScreenManager.mainCanvas.show();
        form.refresh();
        return form;
    }

    @Test
    public void menuItemReachesTheCallback() throws Exception {
        Recorder recorder = new Recorder();
        ScreenManager form = form(recorder, new String[] {"HELP", "ABOUT", "EXIT"});
        assertSame(form, ScreenManager.getCurrent());

        // The left soft key opens the menu as a layer; Cancel replaces the right label meanwhile.
        press(SOFT_LEFT);
        assertTrue(form.hasLayers());
        // Down moves to the second item, select runs it through CommandRunner.
        press(DOWN);
        press(SELECT);
        assertEquals("About", recorder.next());
        assertFalse(form.hasLayers());
        assertEquals("Back", form.softKeys.rightLabel);
    }

    @Test
    public void selectionWrapsAndRightSoftKeyCloses() throws Exception {
        Recorder recorder = new Recorder();
        ScreenManager form = form(recorder, new String[] {"HELP", "ABOUT"});

        press(SOFT_LEFT);
        assertTrue(form.hasLayers());
        assertEquals("Cancel", form.softKeys.rightLabel);
        // The right soft key is Cancel while the menu is open: it closes the menu, runs nothing.
        press(SOFT_RIGHT);
        assertFalse(form.hasLayers());
        assertEquals("Back", form.softKeys.rightLabel);
        Thread.sleep(200);
        assertTrue(recorder.results.isEmpty());

        // Reopened, selection restarts at the first item; two downs wrap round to it again.
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals("Help", recorder.next());
    }

    @Test
    public void softKeyWithoutMenuDeliversItsLabel() throws Exception {
        Recorder recorder = new Recorder();
        ScreenManager form = form(recorder, null);

        press(SOFT_RIGHT);
        assertFalse(form.hasLayers());
        assertEquals("Back", recorder.next());
    }
}
