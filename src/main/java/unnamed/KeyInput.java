package unnamed;

/**
 * Key input of a TextEditor: turns key events into characters for the editor. MailPoller does
 * multi-tap entry on a phone keypad and MultiTapInput QWERTY entry; the JAD's qwerty picks one.
 */
interface KeyInput {
    String[] getModeNames();

    boolean isUpperMode();

    void setDigitMode();

    void setTextEnabled(boolean enabled);

    boolean isTextEnabled();

    /**
     * Returns the character the key gives, or -1 when none is ready.
     */
    int onKeyPress(int keyCode, int gameAction, boolean longPress);

    int onKeyRelease(int keyCode);

    void commitPending();

    int getMode();

    void setExtendedHistory(boolean extended);
}
