/*
 * Waits SoundPlayer.getLoops() seconds, then, holding SoundPlayer's lock, stops, closes and clears
 * the shared player, printing any error.
 */
package unnamed;

final class ConnectionCloser implements Runnable {
    public final void run() {
        try {
            Thread.sleep(SoundPlayer.getLoops() * 1000);
            SoundPlayer.getLock().acquire();
            SoundPlayer.getPlayer().stop();
            SoundPlayer.getPlayer().close();
            SoundPlayer.clearPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SoundPlayer.getLock().release();
        }
    }
}
