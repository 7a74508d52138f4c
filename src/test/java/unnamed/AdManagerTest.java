package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pushserver.PushServer;

/** The ad of the mail list, fetched with the `y` request and its image by HTTP GET. */
public class AdManagerTest {
    private static LoginSettings login;

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.screens(null);
        Emulator.startServer();
        login = Emulator.logInAlice();
    }

    @AfterClass
    public static void serverDown() {
        Emulator.server.stop();
    }

    @Test
    public void noAdWhileTheServerFailsThenTheStandInAdWithItsLink() throws Exception {
        // as the login screen does: the push loop keeps the login for the code 3 re-login
        Connection2.start(login);
        Connection2.stop();

        // the server is down: the `y` request fails and the list gets no ad
        int port = Emulator.server.getPort();
        Emulator.server.stop();
        Field fresh = AdManager.class.getDeclaredField("instance"); // mail lists of earlier tests fetched ads
        fresh.setAccessible(true);
        fresh.set(null, null);
        AdManager ads = AdManager.getInstance();
        ads.refresh();
        assertNull(ads.getCurrentAd());

        // back up (sessions forgotten, so the client logs in again)
        Emulator.server = PushServer.start(port);
        SyncClient.getInstance().stop();
        ads.refresh();
        ImageResource ad = ads.getCurrentAd();
        assertNotNull(ad);
        assertNotNull(ad.getImage());
        // FIRE on the ad row hands this URL to the browser
        assertEquals("http://push.server.example:" + port + "/ad/click", ad.getTitle());

        // the list sizes the banner to its row height
        ads.setScale((byte) 20);
        assertEquals(20, ads.getCurrentAd().getImage().getHeight2());
    }
}
