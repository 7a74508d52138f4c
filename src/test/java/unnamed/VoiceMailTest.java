package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.quasalio.Midlet;

/**
 * J30/J29: a voice mail recorded from the composer (stand-in microphone of stubs/) into its RMS
 * store, then played back through the player panel; and the panel's timer rules. J31: a photo
 * taken with the stand-in camera and attached.
 */
public class VoiceMailTest {

    @BeforeClass
    public static void device() throws Exception {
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
        Field f = Midlet.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) == null) {
            f.set(null, new Midlet());
        }
        f = Midlet.class.getDeclaredField("display");
        f.setAccessible(true);
        f.set(null, display);
        Midlet.getInstance().setUsername("vera@example.org");
        Screen.init(display);
        Localizer.load("en_us", "UTF-8");
        // the phone reports its camera, as a camera phone does
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png");
    }

    @Test
    public void aPhotoIsTakenAndAttached() throws Exception {
        ComposeScreen composer = ComposeScreen.compose(null);
        composer.refresh();
        composer.onResult(Localizer.findKey("PHOTO"));
        PhotoCaptureScreen camera = (PhotoCaptureScreen) ScreenManager.mainCanvas.screen;
        PhotoCaptureScreen.capture(camera); // FIRE
        AttachmentManager photos = (AttachmentManager) ScreenManager.mainCanvas.screen;
        assertEquals(1, photos.list.items.size());
        photos.onResult(Localizer.findKey("OK"));
        assertSame(composer, ScreenManager.mainCanvas.screen);

        Vector parts = composer.bodyEditor.collectSegments();
        assertEquals(1, parts.size());
        ImageAttachment photo = (ImageAttachment) parts.elementAt(0);
        assertTrue(photo.getName().endsWith(".png"));
        assertTrue(photo.getSize() > 0);
    }

    /** Records what the panel hands to its listener. */
    static final class Listener implements ResultCallback {
        final Vector results = new Vector();

        public boolean onResult(Object result) {
            results.addElement(result);
            return true;
        }
    }

    @Test
    public void recordsAVoiceMailAndPlaysItThroughThePanel() throws Exception {
        ComposeScreen composer = ComposeScreen.compose(null);
        composer.onResult(Localizer.findKey("VOICE_MAIL"));
        AudioPlayer panel = AudioPlayer.getInstance();
        assertTrue(composer.containsLayer(panel));
        Thread.sleep(400);

        // FINISH on the panel's soft key
        Field listener = AudioPlayer.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((ResultCallback) listener.get(panel)).onResult(Localizer.findKey("PLAYER_FINISH"));
        assertTrue(panel.isSuspended());

        Vector parts = composer.bodyEditor.collectSegments();
        VoiceMail voiceMail = null;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.elementAt(i) instanceof VoiceMail) {
                voiceMail = (VoiceMail) parts.elementAt(i);
            }
        }
        assertNotNull(voiceMail);
        assertTrue(voiceMail.getName().startsWith("VoiceMail"));
        // about 400 ms of silent AMR frames after the 6-byte header
        assertTrue(voiceMail.getSize() > 6 + 10);
        InputStream in = voiceMail.openStream();
        byte[] header = new byte[6];
        assertEquals(6, in.read(header));
        in.close();
        assertEquals("#!AMR\n", new String(header));

        // playing it shows the panel until the media ends
        voiceMail.display(composer);
        assertTrue(composer.containsLayer(panel));
        long end = System.currentTimeMillis() + 5000;
        while (composer.containsLayer(panel) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(composer.containsLayer(panel));
    }

    @Test
    public void theTimeLimitEndsThePlayerUnlessPaused() {
        ComposeScreen screen = ComposeScreen.compose(null);
        AudioPlayer panel = AudioPlayer.getInstance();
        Listener listener = new Listener();
        panel.start(screen, "RECORDING", (byte) 4, 2, null, listener);
        panel.tick();
        panel.pausePlayback();
        panel.tick();
        panel.tick();
        assertTrue(listener.results.isEmpty());
        panel.resumePlayback();
        panel.tick();
        assertEquals(1, listener.results.size());
        assertSame("End player", listener.results.elementAt(0));
        panel.stop();
        assertFalse(screen.containsLayer(panel));
    }
}
