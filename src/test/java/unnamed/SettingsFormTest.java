/*
 * Drives the mail settings form end to end on the emulated device against the local push server.
 * Each test starts the app in English, logs alice in and presses CONFIGURATION through settings,
 * then builds one tab page by its localized title. It changes that page's widgets and presses OK,
 * then checks what AppSettings, the message store, the cache, the push registry, the sound player
 * or the next start show. The device, the server and the phone's file system are set up once for
 * the whole class, and the server is stopped after the last test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MENU, CONFIGURATION on alice's inbox opens the settings form; a tab's
 * widgets are set on the page the form built for it, as PageTabs hands them back, and OK applies.
 */
public class SettingsFormTest {
    /**
     * Root folder of the emulated phone's file system; the ringtone test writes its tone file
     * under root1 in it.
     */
    static File phone;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.device();
        startServer();
        phone = fileSystem(); // before the first login reads the roots
    }

    @AfterClass
    public static void serverDown() {
        stopServer();
    }

    /**
     * The remember flag goes to logIn as its third argument; the forget-me test passes true so
     * that there are credentials to forget. The cast throws ClassCastException if CONFIGURATION
     * did not open the settings form.
     */
    static MailSettingsForm settings(boolean remember) throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "alice123", remember);
        press("CONFIGURATION");
        return (MailSettingsForm) current();
    }

    /**
     * The key is turned into its localized text before buildPage sees it, so the page is looked up
     * by the title shown on screen, not by the key.
     */
    static PageView tab(MailSettingsForm form, String key) {
        return form.buildPage(Localizer.findKey(key));
    }

    /**
     * The index is the item's position on the page; a non-CheckBox item there fails with
     * ClassCastException.
     */
    static CheckBox box(PageView page, int index) {
        return (CheckBox) page.getItem(index);
    }

    @Test
    public void everyTabOpens() throws Exception {
        MailSettingsForm form = settings(false);
        // Passing each key as the assertion message names the tab whose page came back without a
        // first item.
        String[] tabs = {"TAB_POOLING", "TAB_PREFETCH", "TAB_REMEMBER", "TAB_ALERT", "TAB_CONNECTIVITY",
                "TAB_KEYBOARD", "TAB_FONTS", "TAB_LANGUAGE", "TAB_STORAGE_POLICY", "TAB_ADVANCED"};
        for (int i = 0; i < tabs.length; i++) {
            assertNotNull(tabs[i], tab(form, tabs[i]).getItem(0));
        }
    }

    @Test
    public void checkHoursEditedWithTheBoxClearAreKept() throws Exception {
        MailSettingsForm form = settings(false);
        PageView page = tab(form, "TAB_POOLING");
        box(page, 0).setChecked(false); // the hour fields are editable only then
        ((EditField) page.getItem(3)).loadText("08");
        press("OK");
        // The stored start hour is the text as typed, leading zero included.
        assertEquals("08", new AppSettings().getStartHour());
    }

    @Test
    public void aZeroOrLetteredIntervalIsRefused() throws Exception {
        MailSettingsForm form = settings(false);
        // Read before any change, so that the last assertion shows neither refused entry was
        // saved.
        int interval = new AppSettings().getPoolingInterval();
        PageView page = tab(form, "TAB_CONNECTIVITY");
        // Clearing box 4 and ticking box 7 is the same switch that makes the polling test store
        // status off and an interval, so field 9 is the interval that OK checks.
        box(page, 4).setChecked(false);
        box(page, 7).setChecked(true);
        ((EditField) page.getItem(9)).loadText("0");
        press("OK");
        // A zero interval is refused with its own dialog text.
        assertEquals(Localizer.findKey("INVALID_POOLING_REFRESH"), dialogText());
        ((EditField) page.getItem(9)).loadText("ab");
        press("OK");
        // Letters are refused too, but with the text of key 1, and the form stays on screen.
        assertSame(form, current());
        assertEquals(Localizer.findKey("1"), dialogText());
        assertEquals(interval, new AppSettings().getPoolingInterval());
    }

    @Test
    public void pollingAndPushSwitchTheWayTheServerIsAsked() throws Exception {
        MailSettingsForm form = settings(false);
        PageView page = tab(form, "TAB_CONNECTIVITY");
        box(page, 4).setChecked(false);
        box(page, 7).setChecked(true);
        ((EditField) page.getItem(9)).loadText("5");
        press("OK");
        assertTrue(new AppSettings().isStatusOff());
        // The 5 entered is stored as 300, sixty times the value typed.
        assertEquals(300, new AppSettings().getPoolingInterval());
        // OK has gone back to the inbox, which is why CONFIGURATION can be pressed again below.
        assertTrue(current() instanceof InboxScreen);
        press("CONFIGURATION");
        page = tab((MailSettingsForm) current(), "TAB_CONNECTIVITY");
        box(page, 7).setChecked(false);
        box(page, 4).setChecked(true);
        press("OK");
        assertTrue(new AppSettings().isUsePush());
    }

    @Test
    public void resetClearsTheSettingsAndTheStoredMail() throws Exception {
        MailSettingsForm form = settings(false);
        // Login has filled the inbox, so the empty inbox at the end shows that the reset deleted
        // mail rather than that there was none.
        assertTrue(MessageStore2.getInbox().getItems(0, 10).size() > 0);
        box(tab(form, "TAB_ADVANCED"), 0).setChecked(true);
        press("OK");
        // Ticking box 0 of the advanced tab does nothing at OK but ask for confirmation; only YES
        // performs the reset.
        assertEquals(Localizer.findKey("RESET_CONFIRMATION"), dialogText());
        pressDialog("YES");
        assertFalse(new AppSettings().hasLocale());
        assertEquals(0, MessageStore2.getInbox().getItems(0, 10).size());
    }

    @Test
    public void deleteCacheNowEmptiesTheCache() throws Exception {
        MailSettingsForm form = settings(false);
        // Three bytes are put under a known key so that their absence after OK shows the cache was
        // emptied.
        RecordCache.getInstance().put("email-cached", new byte[] {1, 2, 3});
        box(tab(form, "TAB_PREFETCH"), 3).setChecked(true);
        press("OK");
        assertNull(RecordCache.getInstance().get("email-cached"));
    }

    @Test
    public void forgetMeMakesTheNextStartAskForThePassword() throws Exception {
        MailSettingsForm form = settings(true);
        box(tab(form, "TAB_REMEMBER"), 0).setChecked(true);
        press("OK");
        // start(false) restarts the app without the first-start steps; item 3 of the login form
        // must then be empty instead of prefilled.
        start(false);
        LoginForm login = (LoginForm) current();
        assertEquals("", ((EditField) login.getItem(3)).documentText());
    }

    @Test
    public void aNewLanguageIsUsedAfterOk() throws Exception {
        MailSettingsForm form = settings(false);
        PageView page = tab(form, "TAB_LANGUAGE");
        // Items from index 1 until getItem returns null are the language boxes; exactly the one
        // labelled Español is ticked and all the others are cleared.
        for (int i = 1; page.getItem(i) != null; i++) {
            box(page, i).setChecked("Español".equals(box(page, i).label));
        }
        press("OK");
        assertEquals("es_es", new AppSettings().getLanguage());
        start(false);
        // After the restart the left soft key is labelled with the Spanish text.
        assertEquals("Aceptar", current().softKeys.leftLabel);
    }

    @Test
    public void autostartRegistersWithThePushRegistryAndItsFailureIsError67() throws Exception {
        MailSettingsForm form = settings(false);
        box(tab(form, "TAB_ADVANCED"), 2).setChecked(true);
        press("OK");
        // Ticking box 2 of the advanced tab leaves exactly one registered connection.
        assertArrayEquals(new String[] {"autostart://:"}, PushRegistry.listConnections(false));
        press("CONFIGURATION");
        PageView page = tab((MailSettingsForm) current(), "TAB_ADVANCED");
        // The reopened form reads the registration back, so the box starts ticked.
        assertTrue(box(page, 2).checked);
        box(page, 2).setChecked(false);
        press("OK");
        assertEquals(0, PushRegistry.listConnections(false).length);
        // The connections field is static, hence set(null, ...); the Hashtable put in its place
        // throws on every put, so the next registration attempt fails.
        Field registry = PushRegistry.class.getDeclaredField("connections");
        registry.setAccessible(true);
        registry.set(null, new Hashtable() { // a phone that refuses the registration
            public synchronized Object put(Object connection, Object midlet) {
                throw new IllegalStateException("in use");
            }
        });
        press("CONFIGURATION");
        box(tab((MailSettingsForm) current(), "TAB_ADVANCED"), 2).setChecked(true);
        press("OK");
        // The failed registration is reported with the text of key 67.
        assertEquals(Localizer.findKey("67"), dialogText());
    }

    @Test
    public void aDictionaryNotInstalledClosesItsProgressDialog() throws Exception {
        MailSettingsForm form = settings(false);
        box(tab(form, "TAB_KEYBOARD"), 1).handleKeyReleased(0, Canvas.FIRE); // ticked on the event thread
        Thread.sleep(1500); // past the second the progress waits before it shows
        idle();
        // The progress dialog must have been removed from the form's layers once the dictionary
        // turned out not to be installed.
        assertFalse(form.containsLayer(TransferProgress.getInstance()));
    }

    @Test
    public void theRingtoneButtonsDoNotOverlap() throws Exception {
        PageView page = tab(settings(false), "TAB_ALERT");
        // Painting on an offscreen image the size of the screen lays the page out, giving the
        // buttons their x, y and size.
        page.paint(new GraphicsContext(Image.createImage(Screen.width, Screen.height).getGraphics()));
        FormItem choose = page.getItem(3);
        FormItem play = page.getItem(4);
        // the captions are centred on the buttons
        int chooseEnd = choose.x + (choose.getWidth() + choose.font.stringWidth(Localizer.findKey("CHOOSE_RINGTONE"))) / 2;
        // Left edge of the play caption: for x 110, width 100 and a caption 60 wide, 110 + (100 -
        // 60) / 2 = 130.
        int playStart = play.x + (play.getWidth() - play.font.stringWidth(Localizer.findKey("PLAY_RINGTONE"))) / 2;
        // Either the choose button ends above the play button's top, or its caption ends before
        // the play caption begins.
        assertTrue(choose.y + choose.getHeight() <= play.y || chooseEnd <= playStart);
    }

    @Test
    public void aRingtoneChosenOnThePhoneIsPlayedAndKeptForNewMail() throws Exception {
        new File(phone, "root1/tones").mkdirs();
        FileOutputStream tone = new FileOutputStream(new File(phone, "root1/tones/tone.amr"));
        // The AMR header is 6 bytes; with 13 zero bytes per frame the file is 6 + 2600 bytes, the
        // length checked at the end.
        tone.write("#!AMR\n".getBytes());
        tone.write(new byte[13 * 200]); // 200 silent frames: 4 s
        tone.close();
        MailSettingsForm form = settings(false);
        PageView page = tab(form, "TAB_ALERT");
        box(page, 1).setChecked(true);
        box(page, 7).setChecked(true);
        answer(form, Localizer.findKey("CHOOSE_RINGTONE"));
        // The picker is now the main canvas's screen; its browser receives keys through key(), on
        // the worker thread.
        FileBrowser files = ((FilePickerScreen) ScreenManager.mainCanvas.screen).browser;
        key(files, Canvas.FIRE); // opens root1/
        key(files, Canvas.DOWN);
        key(files, Canvas.FIRE); // opens tones/, the first folder
        key(files, Canvas.DOWN);
        key(files, Canvas.FIRE); // picks tone.amr
        // Item 2 shows only the picked file's name, while the stored ringtone is the full file
        // URL.
        assertEquals("tone.amr", ((TextElement) page.getItem(2)).text);
        ((EditField) page.getItem(6)).loadText("5"); // seconds the tone plays
        answer(form, Localizer.findKey("PLAY_RINGTONE"));
        // PLAY_RINGTONE starts the sound player with the chosen file.
        assertEquals(Player.STARTED, SoundPlayer.getPlayer().getState());
        press("OK");
        AppSettings settings = new AppSettings();
        assertEquals("file:///root1/tones/tone.amr", settings.getRingtone());
        // getWallpaper returns the tone's content type here.
        assertEquals("audio/amr", settings.getWallpaper());
        // The whole tone file, header and frames, is held in the stored SoundData.
        assertEquals(6 + 13 * 200, new SoundData().data.length);
        assertTrue(settings.isFullScreen() && settings.isAlerts());
    }

    /**
     * Sends the game action as a key repeat from inside onWorker rather than from the test thread.
     */
    static void key(final FormItem item, final int gameAction) throws Exception {
        onWorker(new Runnable() {
            public void run() {
                item.handleKeyRepeated(0, gameAction);
            }
        });
    }
}
