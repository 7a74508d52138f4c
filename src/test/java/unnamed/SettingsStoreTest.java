/*
 * Checks that AppSettings and LoginSettings records are saved to the state store and read back,
 * that clearAll wipes them, and that Localizer loads a language's texts and maps them back to
 * keys. Only the display is emulated; no server or login is involved.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings records in the state store, and texts through Localizer. */
public class SettingsStoreTest {

    @BeforeClass
    public static void device() throws Exception {
        Emulator.display();
    }

    @Test
    public void appSettingsSurviveSaveAndReload() {
        new AppSettings(); // the first load creates records 1 to 8, which clearAll needs
        // After clearAll a fresh AppSettings reports that it loaded nothing.
        BaseRecord.clearAll();
        AppSettings settings = new AppSettings();
        assertFalse(settings.isLoaded());
        settings.setLocale("es_es");
        settings.setStartHour("07");
        settings.setStatus((byte) 0);
        settings.setPoolingInterval(900);
        settings.setVibrate(true);
        // activate makes this instance the one that getInstance returns.
        settings.activate();
        assertSame(settings, AppSettings.getInstance());

        AppSettings read = new AppSettings();
        assertTrue(read.isLoaded());
        assertEquals("es_es", read.getLanguage());
        assertEquals("07", read.getStartHour());
        // Status byte 0, as set above, reads back as status off.
        assertTrue(read.isStatusOff());
        assertEquals(900, read.getPoolingInterval());
        assertTrue(read.isVibrate());

        // The records share one store: another record saved does not disturb record 3.
        LoginSettings login = new LoginSettings();
        login.userName = "ann@example.org";
        login.serverUrl = "pw";
        login.rememberCredentials = false;
        login.save();
        // Saved with rememberCredentials false, the login record reads back with an empty user
        // name.
        assertEquals("", new LoginSettings().userName);
        assertEquals("es_es", new AppSettings().getLanguage());

        BaseRecord.clearAll();
        // The second clearAll removes the saved locale again.
        assertFalse(new AppSettings().hasLocale());
    }

    @Test
    public void localizerReadsEachLanguageAndKeepsOneObjectPerKey() {
        Localizer.load("en_us", "UTF-8");
        assertEquals("Yes", Localizer.findKey("YES"));
        // Soft keys compare the returned objects by identity.
        assertSame(Localizer.findKey("YES"), Localizer.findKey("YES"));
        // getKey maps a text back to the key it was found under.
        assertEquals("YES", Localizer.getKey(Localizer.findKey("YES")));
        // Multi-line texts keep their line breaks, and not only at the start.
        assertTrue(Localizer.findKey("ABOUT_BODY").indexOf('\n') > 0);

        Localizer.load("es_es", "UTF-8");
        assertEquals("es_es", Localizer.getLanguage());
        assertEquals("S\u00ed", Localizer.findKey("YES"));
        // An unknown key gives null, not the key itself.
        assertNull(Localizer.findKey("NO_SUCH_KEY"));
    }
}
