package unnamed;

public final class UndoSnapshot {
    short screenHeight;
    short cursorOffset;
    String text;
    long timestamp;

    /**
     * Records the screen height and width, the value and the capture time in milliseconds.
     */
    public final void capture(String value) {
        ScreenManager screen = ScreenManager.getCurrent();
        this.screenHeight = screen.screenHeight;
        this.cursorOffset = screen.screenWidth;
        this.text = value;
        this.timestamp = System.currentTimeMillis();
    }
}
