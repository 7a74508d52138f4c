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
        BaseRecord.clearAll();
        AppSettings settings = new AppSettings();
        assertFalse(settings.isLoaded());
        settings.setLocale("es_es");
        settings.setStartHour("07");
        settings.setStatus((byte) 0);
        settings.setPageHeight(900);
        settings.setVibrate(true);
        settings.save();
        assertSame(settings, AppSettings.getInstance());

        AppSettings read = new AppSettings();
        assertTrue(read.isLoaded());
        assertEquals("es_es", read.getLocale());
        assertEquals("07", read.getStartHour());
        assertTrue(read.isStatusOff());
        assertEquals(900, read.getPageHeight());
        assertTrue(read.isVibrate());

        // The records share one store: another record saved does not disturb record 3.
        LoginSettings login = new LoginSettings();
        login.username = "ann@example.org";
        login.password = "pw";
        login.rememberCredentials = false;
        login.save();
        assertEquals("", new LoginSettings().username);
        assertEquals("es_es", new AppSettings().getLocale());

        BaseRecord.clearAll();
        assertFalse(new AppSettings().hasLocale());
    }

    @Test
    public void localizerReadsEachLanguageAndKeepsOneObjectPerKey() {
        Localizer.load("tt_en", "UTF-8");
        assertEquals("Yes", Localizer.get("YES"));
        assertSame(Localizer.get("YES"), Localizer.get("YES"));
        assertEquals("Hello\nworld", Localizer.get("GREETING"));
        assertEquals("YES", Localizer.getKey(Localizer.get("YES")));

        Localizer.load("tt_es", "UTF-8");
        assertEquals("tt_es", Localizer.getLanguage());
        assertEquals("S\u00ed", Localizer.get("YES"));
        assertEquals("Hola = mundo", Localizer.get("GREETING"));
        assertNull(Localizer.get("MONTHS"));
    }
}
