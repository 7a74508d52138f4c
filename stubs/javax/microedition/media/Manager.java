// Stand-in for the phone's JSR-135 (MMAPI) Manager, put ahead of MicroEmulator 2.0.4's on the
// classpath: MicroEmulator's createPlayer(String) returns null and it plays only wav/basic/mpeg/midi
// streams. This one hands those streams to MicroEmulator's players as MicroEmulator does, and gives
// the camera (capture://video), the microphone (capture://audio), every other audio type, and all
// audio when this machine has no sound line, to the stand-in devices of StandInPlayer.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final org.microemu.midp.media.audio.PCTone pcTone = new org.microemu.midp.media.audio.PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/amr" };
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] { "file", "capture" };
    }

    /**
     * capture://video is the camera, capture://audio the microphone; any other locator is read
     * through the Generic Connection Framework and played by its extension's type.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://video")) {
            return new StandInPlayer(StandInPlayer.CAMERA, null, "video/x-camera");
        }
        if (locator.startsWith("capture://audio")) {
            return new StandInPlayer(StandInPlayer.MICROPHONE, null, "audio/amr");
        }
        return createPlayer(Connector.openInputStream(locator), typeOf(locator));
    }

    /**
     * When this machine has no sound line for MicroEmulator's player, the stand-in speaker plays
     * the stream instead.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        byte[] media = bytes.toByteArray();
        Player player;
        try {
            if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
                SampledAudioPlayer sampled = new SampledAudioPlayer();
                sampled.open(new ByteArrayInputStream(media), type);
                player = sampled;
            } else if ("audio/midi".equals(type)) {
                MidiAudioPlayer midi = new MidiAudioPlayer();
                midi.open(new ByteArrayInputStream(media), type);
                player = midi;
            } else {
                return new StandInPlayer(StandInPlayer.SPEAKER, new ByteArrayInputStream(media), type);
            }
        } catch (RuntimeException noSoundLine) {
            return new StandInPlayer(StandInPlayer.SPEAKER, new ByteArrayInputStream(media), type);
        }
        org.microemu.MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    private static String typeOf(String locator) {
        String name = locator.toLowerCase();
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".au") || name.endsWith(".snd")) {
            return "audio/basic";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        } else if (name.endsWith(".amr")) {
            return "audio/amr";
        }
        return "application/octet-stream";
    }
}
