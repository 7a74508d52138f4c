package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The splash and the packed icon sets, loaded through IconCache as startApp and the screens do. */
public class IconCacheTest {
    @BeforeClass
    public static void device() throws Exception {
        // The attributes come from the project's JAD, as on the device (useNativeFonts, swl, ...);
        // the header labels are measured in the user's language, loaded before the icons.
        Emulator.screens(null);
    }

    @Test
    public void splashAndIconSetsLoad() {
        Image splash = IconCache.loadImage("/splash.jpg");
        assertNotNull(splash);
        assertTrue(splash.getWidth() > 0);

        IconCache icons = IconCache.getInstance();
        // /images
        assertNotNull(icons.searchIcon);
        assertNotNull(icons.getMailIcon());
        assertNotNull(icons.getLogoIcon());
        assertEquals(4, icons.backIcons.length);
        assertNotNull(icons.listenIcon);
        // /imagesm: masked sprites, the blank mask makes every pixel transparent
        assertEquals(7, icons.statusIcons.length);
        assertEquals(4, icons.navIcons.length);
        Sprite send = icons.sendIcon;
        int[] pixel = new int[1];
        send.getImage().getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        // /icons: the command table and its aliases
        assertTrue(icons.hasSideIcons());
        assertNotNull(icons.getIcon("SEARCH"));
        assertSame(icons.getIcon("CANCEL"), icons.getIcon("BACK_TO_INBOX"));
        assertSame(icons.getIcon("PHOTO"), icons.getIcon("CAPTURE"));
        assertTrue(icons.getIconWidth() > 0);

        // StartupTask2 releases the cache on minimise and StartupTask reloads it on restore.
        IconCache.reset();
        assertNotSame(icons, IconCache.getInstance());
    }
}
