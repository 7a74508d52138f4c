/*
 * Snapshots the shared screen's height and scroll offset, plus a caller label and the current time
 * in milliseconds.
 */
package unnamed;

public final class Checkpoint {
    short height;
    short scrollY;
    String label;
    long time;

    public final void save(String pLabel) {
        ScreenManager2 screen = ScreenManager2.getInstance();
        this.height = screen.height;
        this.scrollY = screen.scrollOffset;
        this.label = pLabel;
        this.time = System.currentTimeMillis();
    }
}
