package unnamed;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.quasalio.Midlet;

import pushserver.PushServer;

/** J47: the ad of the mail list, fetched with the `y` request and its image by HTTP GET. */
public class AdManagerTest {
    private static PushServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        Display display = Emulator.display();
        // The MIDlet reads the project's JAD attributes (native fonts, key codes), as on the device.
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
        Field instance = Midlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) == null) {
            instance.set(null, new Midlet());
        }
        Localizer.load("en_us", "UTF-8");
        server = PushServer.start(0);
        new LoginSettings(); // creates the settings records that clearAll rewrites
        BaseRecord.clearAll(); // stored settings win over configure's: earlier tests' ports go
        SyncClient.getInstance().stop(); // a fresh client: an earlier test's transport went to another port
        SyncClient.configure("socket", "push.server.example", String.valueOf(server.getPort()), "/m", "utf-8", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void noAdWhileTheServerFailsThenTheStandInAdWithItsLink() throws Exception {
        LoginSettings login = new LoginSettings();
        login.userName = "alice@push.server.example";
        login.serverUrl = "alice123";
        login.autoConnect = false;
        assertEquals(0, SyncClient.getInstance().login(login));
        // as the login screen does: the push loop keeps the login for the code 3 re-login
        Connection2.start(login);
        Connection2.stop();

        // the server is down: the `y` request fails and the list gets no ad
        int port = server.getPort();
        server.stop();
        Field fresh = AdManager.class.getDeclaredField("instance"); // mail lists of earlier tests fetched ads
        fresh.setAccessible(true);
        fresh.set(null, null);
        AdManager ads = AdManager.getInstance();
        ads.refresh();
        assertNull(ads.getCurrentAd());

        // back up (sessions forgotten, so the client logs in again)
        server = PushServer.start(port);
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
