/*
 * Reacts to player commands while a voice mail is being recorded in a compose screen. Pause and
 * continue drive both the recorder view and AudioPlayer. Finish ends the recording, stops
 * playback, refreshes the attachment item, saves the draft and redraws. Any error is reported to
 * the compose screen.
 */
package unnamed;

import java.util.Vector;

public final class PlayerListener2 implements ResultCallback {

    private VoiceMail vm;

    private AudioRecorder playerView;
    private final ComposeScreen composeScreen;

    public PlayerListener2(ComposeScreen composeScreen,
                           VoiceMail vm, AudioRecorder playerView) {
        this.composeScreen = composeScreen;
        this.vm = null;
        this.playerView =  null;
        this.vm = vm;
        this.playerView = playerView;
    }

    /**
     * stop is set after each branch's player calls. A failure inside those calls is reported and
     * returns false, while a failure in the later finish steps returns true.
     */
    public final boolean onResult(Object cmd) {
        boolean stop = false;
        try {
            // Commands are compared by reference with the strings that Localizer.findKey returns,
            // so an equal but distinct String matches nothing.
            if (Localizer.findKey("PLAYER_PAUSE") == cmd) {
                playerView.stopRecording();
                AudioPlayer.getInstance().pausePlayback();
                stop = true;
            } else if (Localizer.findKey("PLAYER_CONTINUE") == cmd) {
                playerView.resumeRecording();
                AudioPlayer.getInstance().resumePlayback();
                stop = true;
            } else if (Localizer.findKey("PLAYER_FINISH") == cmd || "End player" == cmd) {
                playerView.finishRecording();
                if (Localizer.findKey("PLAYER_FINISH") == cmd) {
                    AudioPlayer.getInstance().setSuspended();
                }
                AudioPlayer.getInstance().stop();
                stop = true;

                // The voice mail was attached to the body when recording started; on finish its
                // item shows the recorded size, the draft is saved again with the whole recording
                // and the body is redrawn.
                Vector items = composeScreen.bodyEditor.collectItems();
                for (int i = 0; i < items.size(); i++) {
                    // Items are matched by identity with vm. Every body item must be an
                    // AttachmentItem, or the cast throws.
                    if (((AttachmentItem) items.elementAt(i)).attachment == vm) {
                        ((AttachmentItem) items.elementAt(i)).refresh();
                    }
                }
                composeScreen.saveDraft();
                composeScreen.requestRedraw();
            }
        } catch (Throwable t) {
            DataAdapter.report(t, this.composeScreen);
        }
        return stop;
    }
}
