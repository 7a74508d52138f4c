/*
 * Drives the mail composer end to end on the emulator: each test opens a fresh ComposeScreen,
 * picks a command by its localized key through onResult, and then casts whatever screen
 * ScreenManager.mainCanvas shows next to reach the camera, the photo list or the composer again.
 * The photo tests check which attachments the list hands back to the body editor. The voice tests
 * reach the AudioPlayer panel's private callback by reflection to press its finish key, then read
 * the recorded VoiceMail's bytes and label. The last test ticks the panel by hand to check its
 * time limit.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A voice mail recorded from the composer (stand-in microphone of stubs/) into its RMS
 * store, then played back through the player panel; and the panel's timer rules. A photo
 * taken with the stand-in camera and attached.
 */
public class VoiceMailTest {

    @BeforeClass
    public static void device() throws Exception {
        // Runs once before all tests, so the png encoding set here holds for every test unless one
        // changes it and puts it back, as the image-type test does.
        Emulator.screens("vera@example.org");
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
        // After a capture the main canvas shows the photo list rather than the camera, which the
        // cast on the next line relies on.
        PhotoCaptureScreen.capture(camera); // FIRE
        AttachmentManager photos = (AttachmentManager) ScreenManager.mainCanvas.screen;
        assertEquals(1, photos.list.items.size());
        photos.onResult(Localizer.findKey("OK"));
        // OK must close the list and bring back the very composer instance that opened it.
        assertSame(composer, ScreenManager.mainCanvas.screen);

        Vector parts = composer.bodyEditor.collectSegments();
        assertEquals(1, parts.size());
        ImageAttachment photo = (ImageAttachment) parts.elementAt(0);
        assertTrue(photo.getName().endsWith(".png"));
        assertTrue(photo.getSize() > 0);
    }

    @Test
    public void aPhotoListOpenedAgainPutsBackOnlyTheKeptPhotos() throws Exception {
        ComposeScreen composer = ComposeScreen.compose(null);
        composer.refresh();
        composer.onResult(Localizer.findKey("PHOTO"));
        PhotoCaptureScreen.capture((PhotoCaptureScreen) ScreenManager.mainCanvas.screen);
        ((AttachmentManager) ScreenManager.mainCanvas.screen).onResult(Localizer.findKey("OK"));
        // With a photo already attached, PHOTO is expected to open the list straight away rather
        // than the camera, so the cast on the next line holds.
        composer.onResult(Localizer.findKey("PHOTO"));
        AttachmentManager photos = (AttachmentManager) ScreenManager.mainCanvas.screen;
        photos.onResult(Localizer.findKey("CAPTURE"));
        PhotoCaptureScreen.capture((PhotoCaptureScreen) ScreenManager.mainCanvas.screen);
        // The photo attached earlier plus the one just captured.
        assertEquals(2, photos.list.items.size());
        photos.onResult(Localizer.findKey("DELETE"));
        // Read after DELETE, so this is whichever photo survived.
        Object kept = photos.list.items.elementAt(0);
        photos.onResult(Localizer.findKey("OK"));

        Vector parts = composer.bodyEditor.collectSegments();
        assertEquals(1, parts.size());
        // assertSame checks identity: the body must get back the surviving list object itself, not
        // a copy and not the deleted photo.
        assertSame(kept, parts.elementAt(0));
    }

    @Test
    public void keysAndDeleteOnAPhotoListEmptiedByDeleteDoNotFail() throws Exception {
        ComposeScreen composer = ComposeScreen.compose(null);
        composer.refresh();
        composer.onResult(Localizer.findKey("PHOTO"));
        PhotoCaptureScreen.capture((PhotoCaptureScreen) ScreenManager.mainCanvas.screen); // FIRE
        AttachmentManager photos = (AttachmentManager) ScreenManager.mainCanvas.screen;
        // DELETE reports that it was handled both with one photo and again on the now empty list.
        assertTrue(photos.onResult(Localizer.findKey("DELETE")));
        assertTrue(photos.list.items.isEmpty());
        assertTrue(photos.onResult(Localizer.findKey("DELETE")));
        // On the empty list a repeated UP key is still reported as handled, while FIRE, with
        // nothing to open, is not.
        assertTrue(photos.list.handleKeyRepeated(0, Canvas.UP));
        assertFalse(photos.list.handleKeyRepeated(0, Canvas.FIRE));
    }

    @Test
    public void aPhotoOfACameraListingImageTypesIsNamedByItsType() throws Exception {
        // The encodings now name MIME types with jpeg listed first; the photo's name is still
        // expected to end in .png.
        System.setProperty("video.snapshot.encodings", "encoding=image/jpeg encoding=image/png");
        try {
            ComposeScreen composer = ComposeScreen.compose(null);
            composer.refresh();
            composer.onResult(Localizer.findKey("PHOTO"));
            PhotoCaptureScreen.capture((PhotoCaptureScreen) ScreenManager.mainCanvas.screen);
            AttachmentManager photos = (AttachmentManager) ScreenManager.mainCanvas.screen;
            String name = ((ImageAttachment) photos.list.items.elementAt(0)).getName();
            assertTrue(name, name.endsWith(".png"));
        } finally {
            System.setProperty("video.snapshot.encodings", "encoding=png");
            PhotoCaptureScreen.encoding = "png";
        }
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
        // The microphone records while the test sleeps; with one byte written per 20 ms frame, 400
        // ms gives about 20 bytes after the header, a clear margin over the 16 the size check
        // below needs.
        Thread.sleep(400);

        // FINISH on the panel's soft key
        Field listener = AudioPlayer.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((ResultCallback) listener.get(panel)).onResult(Localizer.findKey("PLAYER_FINISH"));
        assertTrue(panel.isSuspended());

        Vector parts = composer.bodyEditor.collectSegments();
        VoiceMail voiceMail = null;
        // Does not stop at the first match, so if several segments were voice mails the last one
        // would be checked.
        for (int i = 0; i < parts.size(); i++) {
            if (parts.elementAt(i) instanceof VoiceMail) {
                voiceMail = (VoiceMail) parts.elementAt(i);
            }
        }
        assertNotNull(voiceMail);
        assertTrue(voiceMail.getName().startsWith("VoiceMail"));
        // about 400 ms of silent AMR frames after the 6-byte header
        assertTrue(voiceMail.getSize() > 6 + 10);
        // the composer shows the recorded size
        String label = ((AttachmentItem) composer.bodyEditor.collectItems().elementAt(0)).getText();
        assertTrue(label, label.endsWith("(" + TimeFormat.formatSize(voiceMail.getSize()) + ")"));
        InputStream in = voiceMail.openStream();
        byte[] header = new byte[6];
        assertEquals(6, in.read(header));
        in.close();
        assertEquals("#!AMR\n", new String(header));

        // playing it shows the panel until the media ends
        voiceMail.display(composer);
        assertTrue(composer.containsLayer(panel));
        // Polls every 50 ms for up to 5 s; the loop ends early as soon as the panel leaves the
        // composer at the end of the media.
        long end = System.currentTimeMillis() + 5000;
        while (composer.containsLayer(panel) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(composer.containsLayer(panel));
    }

    @Test
    public void aRecordingHeldByADraftOutlivesTheCleanUpAfterASend() throws Exception {
        ComposeScreen composer = ComposeScreen.compose(null);
        composer.onResult(Localizer.findKey("VOICE_MAIL")); // saves the draft, then records
        Thread.sleep(200);
        Field listener = AudioPlayer.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((ResultCallback) listener.get(AudioPlayer.getInstance())).onResult(Localizer.findKey("PLAYER_FINISH"));

        VoiceMail.update(); // as the outbox sender does after each mail
        // After update the draft's recording must still open and give at least its 6 header bytes.
        VoiceMail voiceMail = (VoiceMail) composer.bodyEditor.collectSegments().elementAt(0);
        InputStream in = voiceMail.openStream();
        assertEquals(6, in.read(new byte[6]));
        in.close();
    }

    @Test
    public void theTimeLimitEndsThePlayerUnlessPaused() {
        ComposeScreen screen = ComposeScreen.compose(null);
        AudioPlayer panel = AudioPlayer.getInstance();
        Listener listener = new Listener();
        // With these arguments the listener is expected to get the end result on the second tick
        // that falls outside a pause: tick one counts, the two paused ticks are ignored, and the
        // tick after resuming ends it.
        panel.start(screen, "RECORDING", (byte) 4, 2, null, listener);
        panel.tick();
        panel.pausePlayback();
        panel.tick();
        panel.tick();
        assertTrue(listener.results.isEmpty());
        panel.resumePlayback();
        panel.tick();
        assertEquals(1, listener.results.size());
        // assertSame compares identity, so the panel must hand over this same string literal.
        assertSame("End player", listener.results.elementAt(0));
        panel.stop();
        // stop must also take the panel's layer off the screen it was started on.
        assertFalse(screen.containsLayer(panel));
    }
}
