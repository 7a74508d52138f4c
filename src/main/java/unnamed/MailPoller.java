/*
 * Turns keypad presses into characters by multi-tap, handing each finished character to a
 * TextEditor. Each key maps to a row of a character table, and repeated presses of the same key
 * step through that row. onKeyPress shows the current character as pending, and a 950 or 1200 ms
 * timer, a press on another key, or commitPending passes it to the editor. Releasing the row-10
 * key while its action is still armed moves the mode to the next entry of the history ring, and
 * applyMode swaps the active table. lastKey, charIndex, pendingChar and pendingAction are shared
 * between key callbacks and the timer thread, so the methods that change them are synchronized.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Timer;
import java.util.TimerTask;

final class MailPoller implements KeyInput {
    private TextEditor editor;
    /**
     * Length of the extended mode ring; the short ring uses one entry less.
     */
    private static int MAX_HISTORY = 4;
    /**
     * Row table for the current mode, set by applyMode and indexed by the key index from
     * mapKeyCode.
     */
    private char[][] activeTable;
    private boolean textEnabled;
    /**
     * Mode numbers in the order a row-10 release cycles through them, built by resetHistory.
     */
    private int[] history;
    private int historyLength;
    private int defaultMode;
    /**
     * Index into MODE_NAMES: 1 upper, 2 lower, 3 digits, 5 the lowercase table under another
     * editor input mode.
     */
    private int mode;
    private boolean extendedHistory = false;

    /**
     * Key index of the previous press, or -1; a press with a different index commits the pending
     * character first.
     */
    private int lastKey = -1;
    /**
     * Row position that the next press of the same key will pick.
     */
    private int charIndex;
    /**
     * Character shown but not yet committed; -1 means none, and -2 is sent for the call or delete
     * key.
     */
    private int pendingChar;
    /**
     * When set, the next release only clears state and returns -1.
     */
    private boolean skipNextKey = false;

    /**
     * Action of the armed timer task: 0 none, 1 the row-10 mode switch, 2 commit the pending
     * character.
     */
    private int pendingAction;
    /**
     * Static, so every instance shares one timer thread.
     */
    private static Timer timer = new Timer();
    private TimerTask timerTask = null;

    private static char[][] upperTable = null;
    private static char[][] lowerTable = null;
    private static char[][] digitTable = null;
    private static char[][] upperTableNoBreak = null;
    private static char[][] lowerTableNoBreak = null;
    private static char[][] digitTableNoBreak = null;

    /**
     * Row indices that '*' and '#' map to, read from configuration once when the class loads.
     */
    private static final int keyShift = Midlet.getConfigurationPropertyInt("key_shift");
    private static final int keyPound = Midlet.getConfigurationPropertyInt("key_pound");

    private static final String[] MODE_NAMES = new String[]{"", "ABC", "abc", "123", "sym", "No auto"};

    static {
        // Rows 0 to 9 belong to the digit keys; row 10 holds only a space and is never typed; row
        // 11 holds symbols and the '↵' break.
        upperTable = new char[][]{
                {'+', '0'},
                {'.', ',', '-', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1', '\"', '&', '\\', '~', '^', '¡', '¿', '#'},
                {'A', 'B', 'C', '2', 'Á', 'À', 'Â', 'Ä', 'Å', 'Ã', 'Æ', 'Ç'},
                {'D', 'E', 'F', '3', 'É', 'È', 'Ê', 'Ë'},
                {'G', 'H', 'I', '4', 'Í', 'Ì', 'Î', 'Ï'},
                {'J', 'K', 'L', '5'},
                {'M', 'N', 'O', 'Ñ', '6', 'Ó', 'Ò', 'Ô', 'Ö', 'Õ'},
                {'P', 'Q', 'R', 'S', '7'},
                {'T', 'U', 'V', '8', 'Ú', 'Ù', 'Û', 'Ü'},
                {'W', 'X', 'Y', 'Z', '9'},
                {' '},
                {' ', '↵', '_', '+', '-', '*', '/', '[', ']', '{', '}', '%', '=', '<', '>', '£', '€', '$'}
        };
        lowerTable = new char[][]{
                {'+', '0'},
                {'.', ',', '-', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1', '\"', '&', '\\', '~', '^', '¡', '¿', '#'},
                {'a', 'b', 'c', '2', 'á', 'à', 'â', 'ä', 'å', 'ã', 'æ', 'ç'},
                {'d', 'e', 'f', '3', 'é', 'è', 'ê', 'ë'},
                {'g', 'h', 'i', '4', 'í', 'ì', 'î', 'ï'},
                {'j', 'k', 'l', '5'},
                {'m', 'n', 'o', 'ñ', '6', 'ó', 'ò', 'ô', 'ö', 'õ'},
                {'p', 'q', 'r', 's', '7'},
                {'t', 'u', 'v', '8', 'ú', 'ù', 'û', 'ü'},
                {'w', 'x', 'y', 'z', '9'},
                {' '},
                {' ', '↵', '_', '+', '-', '*', '/', '[', ']', '{', '}', '%', '=', '<', '>', '£', '€', '$'}
        };
        // Each digit key has a single character here, so onKeyPress commits it at once instead of
        // arming the timer.
        digitTable = new char[][]{
                {'0'},
                {'1'},
                {'2'},
                {'3'},
                {'4'},
                {'5'},
                {'6'},
                {'7'},
                {'8'},
                {'9'},
                {'*'},
                {' ', '↵', '_', '+', '-', '*', '/', '[', ']', '{', '}', '%', '=', '<', '>', '£', '€', '$'}
        };
        // Copies without '↵', used whenever the editor is an EditField.
        upperTableNoBreak = stripBreaks(upperTable);
        lowerTableNoBreak = stripBreaks(lowerTable);
        digitTableNoBreak = stripBreaks(digitTable);
    }

    /**
     * skipNextKey makes a release that arrives before any press do nothing; the start mode 2 is
     * also resetHistory's default.
     */
    public MailPoller(TextEditor textEditor) {
        cancelTimer();
        editor = textEditor;
        textEnabled = true;
        resetHistory();
        skipNextKey = true;
        charIndex = 0;
        lastKey = -1;
        pendingChar = -1;
        applyMode(2);
    }

    public final String[] getModeNames() {
        return MODE_NAMES;
    }

    public final boolean isUpperMode() {
        return mode == 1;
    }

    public final void setDigitMode() {
        mode = 3;
        applyMode(mode);
    }

    public final void setTextEnabled(boolean enabled) {
        textEnabled = enabled;
    }

    public final boolean isTextEnabled() {
        return textEnabled;
    }

    /**
     * Returns the character still pending for further taps, or -1 when nothing is pending or it
     * was committed at once.
     */
    public final synchronized int onKeyPress(int keyCode, int channel, boolean isFirstPress) {
        cancelTimer();
        skipNextKey = false;
        int keyIndex = mapKeyCode(keyCode);
        // A different key finishes the previous key's character before this key starts its own.
        if (keyIndex != lastKey) {
            commitPending();
        }
        lastKey = keyIndex;
        if (keyIndex == -1) {
            pendingChar = -1;
            return -1;
        } else if (keyIndex == 100) {
            pendingChar = -2;
            commitPending();
            return -1;
        } else {
            char[][] table;
            // When the editor asks for auto-capitalisation and text is enabled outside digit mode,
            // the uppercase rows are used whatever the mode.
            if (mode == 3 || !editor.shouldAutoCapitalize() || !textEnabled) {
                table = activeTable;
            } else {
                table = editor instanceof EditField ? upperTableNoBreak : upperTable;
            }
            if (isFirstPress) {
                // Start at the key's digit, if it has one
                char[] charsForKey = table[keyIndex];
                boolean containsDigit = false;
                int index = 0;
                int length = charsForKey.length;
                while (index < length && !containsDigit) {
                    containsDigit = "0123456789".indexOf(charsForKey[index]) != -1;
                    index++;
                }
                // In lowercase row 3 {'d','e','f','3',...} the loop stops with index 4, so a first
                // press starts at '3'; rows with no digit keep charIndex.
                int newIndex = containsDigit ? index - 1 : -1;
                if (newIndex != -1) {
                    charIndex = newIndex;
                }
            }
            // After the first press above, charIndex advances to 4; in row 5 {'j','k','l','5'},
            // repeats from 0 give j, k, l, 5, then wrap back to j.
            pendingChar = table[keyIndex][charIndex];
            if (keyIndex != 10) {
                ScreenManager.pushChars(table[keyIndex], charIndex);
            }
            charIndex = (charIndex + 1) % activeTable[keyIndex].length;
            // Row 10 types nothing: it leaves no character pending. It arms action 1 for 1000 ms,
            // and the mode cycles on its release.
            if (keyIndex == 10) {
                scheduleTimer(1, 1000);
                pendingChar = -1;
                return -1;
            } else if (activeTable[keyIndex].length > 1) {
                // Multi-character rows wait 950 ms after a first press and 1200 ms after a repeat
                // before onTimeout commits.
                scheduleTimer(2, isFirstPress ? 950 : 1200);
                return pendingChar;
            } else {
                // A one-character row is committed at once, with param -6.
                commitWith(-6);
                return -1;
            }
        }
    }

    /**
     * Returns pendingChar so the caller sees the character still pending after the release.
     */
    public final synchronized int onKeyRelease(int keyCode) {
        if (skipNextKey) {
            skipNextKey = false;
            pendingChar = -1;
            lastKey = -1;
            return pendingChar;
        }
        switch (mapKeyCode(keyCode)) {
            case -1:
                return -1;
            case 10:
                if (pendingAction == 1) {
                    cancelTimer();
                    pendingChar = -1;
                    lastKey = -1;
                    int position = 0;
                    // If the mode is not in the ring, position ends at historyLength and the next
                    // line takes history[1]. With ring {2,1,3} and mode 3, position is 2 and the
                    // new mode is history[0] = 2.
                    while (position < historyLength && history[position] != mode) {
                        position++;
                    }
                    mode = history[(position + 1) % historyLength];
                    applyMode(mode);
                }
                break;
        }
        return pendingChar;
    }

    public final synchronized void commitPending() {
        commitWith(-1);
    }

    /**
     * pushChars(null, 0) runs even when nothing is pending. After a commit, the tap state is
     * cleared, so the next press starts its row at index 0.
     */
    private synchronized void commitWith(int param) {
        ScreenManager.pushChars(null, 0);
        if (pendingChar == -1) {
            return;
        }
        cancelTimer();
        editor.handleKeyTyped(pendingChar, param);
        pendingChar = -1;
        lastKey = -1;
        charIndex = 0;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Returns 0 to 9 for digit characters, the configured rows for '*' and '#', 100 for call or
     * delete, and -1 for anything else.
     */
    private static int mapKeyCode(int keyCode) {
        // Checked before the character switch, so the call and delete keys win even if their codes
        // equal one of those characters.
        if (keyCode == ScreenManager.keyCall || keyCode == ScreenManager.keyDelete) {
            return 100;
        } else {
            switch (keyCode) {
                case '*':
                    return keyShift;
                case '0':
                    return 0;
                case '1':
                    return 1;
                case '2':
                    return 2;
                case '3':
                    return 3;
                case '4':
                    return 4;
                case '5':
                    return 5;
                case '6':
                    return 6;
                case '7':
                    return 7;
                case '8':
                    return 8;
                case '9':
                    return 9;
                case '#':
                    return keyPound;
                default:
                    return -1;
            }
        }
    }

    /**
     * Modes other than 1, 2, 3 and 5, including 4, return false and leave both the table and the
     * editor unchanged.
     */
    private boolean applyMode(int newMode) {
        switch (newMode) {
            case 1:
                activeTable = editor instanceof EditField ? upperTableNoBreak : upperTable;
                break;
            case 2:
                activeTable = editor instanceof EditField ? lowerTableNoBreak : lowerTable;
                break;
            case 3:
                activeTable = editor instanceof EditField ? digitTableNoBreak : digitTable;
                break;
            case 5:
                activeTable = editor instanceof EditField ? lowerTableNoBreak : lowerTable;
                break;
            default:
                return false;
        }
        editor.setInputMode(newMode);
        return true;
    }

    /**
     * Rebuilds the ring and sets mode back to 2 without touching activeTable or the editor.
     */
    private boolean resetHistory() {
        if (extendedHistory) {
            historyLength = MAX_HISTORY;
            history = new int[historyLength];
            history[0] = 2;
            history[1] = 1;
            history[2] = 3;
            history[3] = 5;
            defaultMode = 2;
        } else {
            historyLength = MAX_HISTORY - 1;
            history = new int[historyLength];
            history[0] = 2;
            history[1] = 1;
            history[2] = 3;
            defaultMode = 2;
        }
        mode = defaultMode;
        return true;
    }

    /**
     * Any change to the ring also puts mode back to 2.
     */
    public final void setExtendedHistory(boolean extended) {
        extendedHistory = extended;
        resetHistory();
    }

    /**
     * If Timer.schedule throws IllegalStateException, the new task is dropped and no action stays
     * armed.
     */
    private void scheduleTimer(int action, long delay) {
        if (action != pendingAction) {
            pendingAction = action;
        }
        cancelTimer();
        try {
            timerTask = new RefreshTask3(this);
            timer.schedule(timerTask, delay);
        } catch (IllegalStateException e) {
            cancelTimer();
        }
    }

    /**
     * Acts only when a task exists and an action is armed, then clears both.
     */
    private synchronized void cancelTimer() {
        if (pendingAction != 0 && timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            pendingAction = 0;
        }
    }

    /**
     * Only action 2 does anything here; skipNextKey then makes the release of that key return -1
     * instead of acting on it.
     */
    protected final synchronized void onTimeout() {
        switch (pendingAction) {
            case 2:
                commitPending();
                skipNextKey = true;
                break;
        }
    }

    /**
     * Rows without '↵' are placed in the result as the same array objects. A row containing it
     * gets a new array one shorter, so row 11 goes from 18 characters to 17.
     */
    private static char[][] stripBreaks(char[][] chars) {
        char[][] stripped = new char[chars.length][];
        for (int i = 0; i < chars.length; i++) {
            boolean hasBreak = false;
            int j = 0;
            int length = chars[i].length;
            while (j < length && !hasBreak) {
                hasBreak = chars[i][j] == '↵';
                j++;
            }
            if (hasBreak) {
                if (chars[i].length > 0) {
                    stripped[i] = new char[(chars[i].length - 1)];
                    int k = 0;
                    for (int j2 = 0; j2 < chars[i].length; j2++) {
                        if (chars[i][j2] != '↵') {
                            stripped[i][k] = chars[i][j2];
                            k++;
                        }
                    }
                } else {
                    stripped[i] = new char[0];
                }
            } else {
                stripped[i] = chars[i];
            }
        }
        return stripped;
    }
}
