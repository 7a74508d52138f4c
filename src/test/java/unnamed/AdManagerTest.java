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
        server = PushServer.start(0);
        BaseRecord.clearAll();
        SyncClient.configure("socket", "push.server.example", String.valueOf(server.getPort()), "/m", "utf-8", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void noAdWhileTheServerRefusesThenTheStandInAdWithItsLink() {
        AdManager ads = AdManager.getInstance();

        // no session yet: the server answers `y` with an error and the list gets no ad
        ads.refresh();
        assertNull(ads.getCurrentAd());

        LoginSettings login = new LoginSettings();
        login.username = "alice@push.server.example";
        login.password = "alice123";
        login.autoConnect = false;
        assertEquals(0, SyncClient.getInstance().login(login));

        ads.refresh();
        ImageResource ad = ads.getCurrentAd();
        assertNotNull(ad);
        assertEquals(60, ad.getImage().getHeight2());
        // FIRE on the ad row hands this URL to the browser
        assertEquals("http://push.server.example:" + server.getPort() + "/ad/click", ad.getTitle());

        // the list sizes the banner to its row height
        ads.setScale((byte) 20);
        assertEquals(20, ads.getCurrentAd().getImage().getHeight2());
    }
}
