package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlaybackListener
implements PlayerListener
{
    /**
     * Semaphore to tell if the player is finished.
     */
    private Semaphore lock = new Semaphore(0);
    
    /**
     * Creates the listener.
     */
    PlaybackListener() {}

	/* (non-Javadoc)
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
	 */
	public final void playerUpdate( Player player, String type, Object value ) {
	    // Event types are compared by identity, so only the PlayerListener constants match. Every
	    // other event is ignored.
	    if ( null == type || type != PlayerListener.END_OF_MEDIA && type != PlayerListener.CLOSED && type != PlayerListener.ERROR ) {
            return;
        }
		// Releases anything waiting on the monitor before the shared player is stopped.
		lock.reset();
        AudioPlayer.getInstance().stop();
	}
}
