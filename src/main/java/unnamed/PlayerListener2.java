package unnamed;

import java.util.Vector;

/**
 * Player commands are matched by identity against localized strings; true means the command was
 * handled.
 */
public final class PlayerListener2 implements ResultCallback {

    private VoiceMail vm;

    private PlayerView playerView;
    private final ComposeScreen composeScreen;

    public PlayerListener2(ComposeScreen composeScreen,
                           VoiceMail vm, PlayerView playerView) {
        this.composeScreen = composeScreen;
        this.vm = null;
        this.playerView =  null;
        this.vm = vm;
        this.playerView = playerView;
    }

    public final boolean onResult(Object cmd) {
        boolean stop = false;
        try {
            if (Localizer.findKey("PLAYER_PAUSE") == cmd) {
                playerView.pause();
                AudioPlayer.getInstance().pausePlayback();
                stop = true;
            } else if (Localizer.findKey("PLAYER_CONTINUE") == cmd) {
                playerView.resume();
                AudioPlayer.getInstance().resumePlayback();
                stop = true;
            } else if (Localizer.findKey("PLAYER_FINISH") == cmd || "End player" == cmd) {
                playerView.hide();
                if (Localizer.findKey("PLAYER_FINISH") == cmd) {
                    AudioPlayer.getInstance().setSuspended();
                }
                AudioPlayer.getInstance().stop();
                stop = true;

                // On finish the voice mail is attached to the compose screen and the attachment
                // view is refreshed.
                Vector vmailList = new Vector(1);
                vmailList.addElement(this.vm);
                composeScreen.attachments.addAll(vmailList);
                composeScreen.attachments.add(vm);
                composeScreen.refreshAttachments();
            }
        } catch (Throwable t) {
            // Any failure is reported, and false is then returned unless an earlier step had
            // already set stop.
            DataAdapter.report(t, this.composeScreen);
        }
        return stop;
    }
}
