package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.quasalio.Midlet;

/**
 * A ScreenManager form with a soft-key bar whose left key opens a popup menu (ItemList2), driven by
 * key presses on MicroEmulator's headless device as the MainCanvas receives them; and the art the
 * bar, the menu, the popups and the tabs are drawn on.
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

    /** Paints screen over a black picture, as what lay there before, and returns the picture. */
    private static Image paintOverBlack(ScreenManager screen) {
        Image image = Image.createImage(Screen.width, Screen.height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        screen.paint(new GraphicsContext(g));
        return image;
    }

    /** The grey of a pixel: its blue, as the placeholder panels are grey. */
    private static int grey(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFF;
    }

    @Test
    public void softKeysMenuAndPopupsAreDrawnOnLightPanels() throws Exception {
        ScreenManager form = form(new Recorder(), new String[] {"HELP", "ABOUT"});
        form.setBackground(0); // a black screen: only the art covers it
        int barTop = Screen.height - form.softKeys.getHeight();
        assertTrue(grey(paintOverBlack(form), Screen.width / 2, barTop + 2) > 0xC0);

        press(SOFT_LEFT);
        FormItem menu = (FormItem) ((Vector) field(form, "layers")).elementAt(0);
        assertTrue(grey(paintOverBlack(form), menu.x + menu.width / 2, menu.y + menu.height - 3) > 0xC0);
        press(SOFT_RIGHT);

        // the multi-tap key preview, above the bar
        ScreenManager.pushChars("abc2".toCharArray(), 0);
        assertTrue(grey(paintOverBlack(form), Screen.width / 2 - 20, barTop - 3) > 0xC0);
        ScreenManager.pushChars(null, 0);
    }

    @Test
    public void tabTitlesAreDrawnOnTheirTabs() throws Exception {
        ScreenManager info = new BandwidthScreen(form(new Recorder(), null), "1", "2");
        // the selected tab, the first, is covered and darker than its white title
        int tab = grey(paintOverBlack(info), 3, info.getItem(0).y + 5);
        assertTrue(tab > 0 && tab < 0xC0);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = ScreenManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
