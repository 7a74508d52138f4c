package unnamed;

public final class UndoSnapshot {
    short screenWidth;
    short screenHeight;
    String text;
    long timestamp;

    /**
     * Records the screen height and width, the value and the capture time in milliseconds. The
     * shared canvas's screen is read: the display may not show the canvas yet.
     */
    public final void capture(String value) {
        ScreenManager screen = ScreenManager.mainCanvas.screen;
        this.screenWidth = screen.screenWidth;
        this.screenHeight = screen.screenHeight;
        this.text = value;
        this.timestamp = System.currentTimeMillis();
    }
}
