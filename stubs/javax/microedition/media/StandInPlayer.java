// Stand-in for the phone's media devices, which a PC has not got in MicroEmulator 2.0.4: the
// camera (VideoControl.getSnapshot gives a small fixed PNG picture), the AMR microphone
// (RecordControl writes an AMR stream of silent frames for the time recorded) and the speaker for
// audio MicroEmulator cannot play here (the stream is read; the media ends after its AMR or WAV
// length, or after 3 seconds for other types). Created by the stand-in Manager only.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player, VideoControl, RecordControl, VolumeControl {
    static final int CAMERA = 0;
    static final int MICROPHONE = 1;
    static final int SPEAKER = 2;

    private static final byte[] PICTURE = { -119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,16,0,0,0,16,8,2,0,0,0,-112,-111,104,54,0,0,0,29,73,68,65,84,120,-100,99,112,-64,1,14,-32,0,12,-93,26,104,-94,1,-105,4,46,-125,70,53,-48,68,3,0,37,-124,-128,16,-53,75,18,-2,0,0,0,0,73,69,78,68,-82,66,96,-126 };
    /** Sizes of the AMR-NB speech frames by frame type, header byte excluded. */
    private static final int[] AMR_FRAME = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

    private final int device;
    private final String type;
    private InputStream source;
    private byte[] media;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private Timer timer;
    private long mediaTime;
    private long startedAt;
    private OutputStream recordStream;
    private boolean recording;
    private long recordStart;
    private long recordedMs;
    private boolean headerWritten;
    private int level = 100;
    private boolean muted;

    StandInPlayer(int device, InputStream source, String type) {
        this.device = device;
        this.source = source;
        this.type = type;
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException();
        }
        if (source != null && media == null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = source.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                media = bytes.toByteArray();
                source.close();
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
        if (device == SPEAKER) {
            long left = getDuration() / 1000 - mediaTime / 1000;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    endOfMedia();
                }
            }, Math.max(left, 0));
        }
    }

    public synchronized void stop() throws MediaException {
        if (state == STARTED) {
            mediaTime = getMediaTime();
            cancelTimer();
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    private synchronized void endOfMedia() {
        if (state == STARTED) {
            mediaTime = getDuration();
            state = PREFETCHED;
            notifyListeners(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
            mediaTime = 0;
        }
    }

    public void deallocate() {
        cancelTimer();
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            cancelTimer();
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
        }
    }

    /**
     * Stores any value, negative or past the end, and returns it unchanged without a state check;
     * MMAPI's Player clamps the time to zero and to the duration, returns the time actually set
     * and throws IllegalStateException when unrealized or closed.
     */
    public long setMediaTime(long now) {
        mediaTime = now;
        return now;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) {
            return mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
        }
        return mediaTime;
    }

    public int getState() {
        return state;
    }

    /**
     * AMR media lasts 20 ms per frame, WAV media its data length over its byte rate, other speaker
     * media 3 s; devices have no length.
     */
    public long getDuration() {
        if (device != SPEAKER || media == null) {
            return TIME_UNKNOWN;
        }
        if (media.length > 44 && "RIFF".equals(new String(media, 0, 4))) {
            long byteRate = (media[28] & 0xFF) | (media[29] & 0xFF) << 8 | (media[30] & 0xFF) << 16 | (long) (media[31] & 0xFF) << 24;
            return byteRate > 0 ? (media.length - 44) * 1000000L / byteRate : 3000000;
        }
        if (media.length >= 6 && "#!AMR\n".equals(new String(media, 0, 6))) {
            long frames = 0;
            for (int i = 6; i < media.length; i += 1 + AMR_FRAME[(media[i] >> 3) & 15]) {
                frames++;
            }
            return frames * 20000;
        }
        return 3000000;
    }

    public String getContentType() {
        return type;
    }

    /**
     * The count is ignored, so media plays once; MMAPI's setLoopCount repeats playback that many
     * times, or without end for -1, and throws IllegalArgumentException for 0.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String name) {
        if ((device == CAMERA && name.endsWith("VideoControl")) || (device == MICROPHONE && name.endsWith("RecordControl"))
                || (device == SPEAKER && name.endsWith("VolumeControl"))) {
            return this;
        }
        return null;
    }

    // camera

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * imageType is ignored: every call returns a copy of the same fixed image, whereas a real
     * camera takes the live picture in the requested encoding.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED && state != PREFETCHED) {
            throw new IllegalStateException();
        }
        byte[] copy = new byte[PICTURE.length];
        System.arraycopy(PICTURE, 0, copy, 0, copy.length);
        return copy;
    }

    // microphone

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    /**
     * No check that a record stream was set; MMAPI's startRecord throws IllegalStateException when
     * neither setRecordStream nor setRecordLocation was called.
     */
    public synchronized void startRecord() {
        if (!recording) {
            recording = true;
            recordStart = System.currentTimeMillis();
        }
    }

    public synchronized void stopRecord() {
        if (recording) {
            recording = false;
            recordedMs += System.currentTimeMillis() - recordStart;
        }
    }

    /** Writes the AMR header and one silent (NO_DATA) frame per 20 ms recorded. */
    public synchronized void commit() throws IOException {
        stopRecord();
        if (!headerWritten) {
            recordStream.write("#!AMR\n".getBytes());
            headerWritten = true;
        }
        for (long t = 0; t < recordedMs; t += 20) {
            recordStream.write(0x7C);
        }
        recordedMs = 0;
        recordStream.flush();
    }

    // speaker volume

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        return level;
    }

    public int getLevel() {
        return level;
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
