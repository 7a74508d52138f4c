package unnamed;

import static org.junit.Assert.*;
import static unnamed.StartFlowTest.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs J35-J40 and J46: MENU, CONFIGURATION on alice's inbox opens the settings form; a tab's
 * widgets are set on the page the form built for it, as PageTabs hands them back, and OK applies.
 */
public class SettingsFormTest {

    @BeforeClass
    public static void device() throws Exception {
        StartFlowTest.device();
    }

    @AfterClass
    public static void stopServer() {
        StartFlowTest.stopServer();
    }

    static MailSettingsForm settings(boolean remember) throws Exception {
        startInEnglish();
        logIn("alice@push.server.example", "alice123", remember);
        press("CONFIGURATION");
        return (MailSettingsForm) current();
    }

    static PageView tab(MailSettingsForm form, String key) {
        return form.buildPage(Localizer.findKey(key));
    }

    static CheckBox box(PageView page, int index) {
        return (CheckBox) page.getFocusableAt(index);
    }

    @Test
    public void everyTabOpens() throws Exception {
        MailSettingsForm form = settings(false);
        String[] tabs = {"TAB_POOLING", "TAB_PREFETCH", "TAB_REMEMBER", "TAB_ALERT", "TAB_CONNECTIVITY",
                "TAB_KEYBOARD", "TAB_FONTS", "TAB_LANGUAGE", "TAB_STORAGE_POLICY", "TAB_ADVANCED"};
        for (int i = 0; i < tabs.length; i++) {
            assertNotNull(tabs[i], tab(form, tabs[i]).getFocusableAt(0));
        }
    }

    @Test
    public void aZeroOrLetteredIntervalIsRefused() throws Exception {
        MailSettingsForm form = settings(false);
        int interval = new AppSettings().getPoolingInterval();
        PageView page = tab(form, "TAB_CONNECTIVITY");
        box(page, 4).setChecked(false);
        box(page, 7).setChecked(true);
        ((EditField) page.getFocusableAt(9)).loadText("0");
        press("OK");
        assertEquals(Localizer.findKey("INVALID_POOLING_REFRESH"), dialogText());
        ((EditField) page.getFocusableAt(9)).loadText("ab");
        press("OK");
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
        ((EditField) page.getFocusableAt(9)).loadText("5");
        press("OK");
        assertTrue(new AppSettings().isStatusOff());
        assertEquals(300, new AppSettings().getPoolingInterval());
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
        assertTrue(MessageStore2.getInbox().getItems(0, 10).size() > 0);
        box(tab(form, "TAB_ADVANCED"), 0).setChecked(true);
        press("OK");
        assertEquals(Localizer.findKey("RESET_CONFIRMATION"), dialogText());
        pressDialog("YES");
        assertFalse(new AppSettings().hasLocale());
        assertEquals(0, MessageStore2.getInbox().getItems(0, 10).size());
    }

    @Test
    public void forgetMeMakesTheNextStartAskForThePassword() throws Exception {
        MailSettingsForm form = settings(true);
        box(tab(form, "TAB_REMEMBER"), 0).setChecked(true);
        press("OK");
        start(false);
        LoginForm login = (LoginForm) current();
        assertEquals("", ((EditField) login.getFocusableAt(3)).documentText());
    }

    @Test
    public void aNewLanguageIsUsedAfterOk() throws Exception {
        MailSettingsForm form = settings(false);
        PageView page = tab(form, "TAB_LANGUAGE");
        for (int i = 1; page.getFocusableAt(i) != null; i++) {
            box(page, i).setChecked("Español".equals(box(page, i).label));
        }
        press("OK");
        assertEquals("es_es", new AppSettings().getLanguage());
        start(false);
        assertEquals("Aceptar", current().softKeys.leftLabel);
    }

    @Test
    public void autostartIsHandedToThePushRegistry() throws Exception {
        // MicroEmulator's push registry accepts the registration and keeps none, so the form only
        // has to get through without the error 67
        MailSettingsForm form = settings(false);
        box(tab(form, "TAB_ADVANCED"), 2).setChecked(true);
        press("OK");
        assertTrue(current() instanceof InboxScreen);
    }
}
