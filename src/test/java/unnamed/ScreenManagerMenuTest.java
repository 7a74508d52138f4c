package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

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
        // The key codes (key_left, key_right, ...) come from the project's JAD, as on the device.
        Emulator.device();
        // A Midlet of its own, whose display the shared canvas is shown on and the keys go to.
        Midlet midlet = new Midlet();
        Field f = Midlet.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, midlet);
        Display display = Display.getDisplay(midlet);
        f = Midlet.class.getDeclaredField("display");
        f.setAccessible(true);
        f.set(null, display);
        ScreenManager.mainCanvas = null;
        Screen.init(display);
        // The commands are shown and delivered through Localizer, as the screens do.
        Localizer.load("en_us", "UTF-8");
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    @AfterClass
    public static void release() throws Exception {
        // The next test starts its own Midlet and shared canvas.
        Field f = Midlet.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ScreenManager.mainCanvas = null;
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
}
