package unnamed;

import com.quasalio.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Multi-tap text input: each numeric key cycles through a character group. The pending character
 * is committed to the editor after a timeout, when another key is pressed, or at once when the
 * group has a single character.
 */
final class Refreshable {
    /** The history limit. */
    private static int historyLimit = 4;

    /** The mode history array. */
    private int[] history;

    /** The character group index of the last pressed key. */
    private int lastIndex = -1;

    /** The current character selected in the current character group, or a negative event code. */
    private int currentChar;

    /** The index of the next character in the current character group. */
    private int charIndex;

    /** The current mode. */
    private int currentMode;

    /** The initial mode. */
    private int state;

    /** The number of modes in the history. */
    private int historyCount;

    /** Set to swallow the next key release. */
    private boolean justStarted = false;

    /** Determines whether the uppercase set is used while the editor requests it. */
    private boolean multiTapEnabled;

    /** Determines whether to use the alternate layout. */
    private boolean alternateLayout = false;

    /** Maintain an internal timer for managing state changes. */
    private static Timer timer;

    /** Holds the field to input text into. */
    private TextEditor editor;

    /** The last timeout TimerTask. */
    private TimerTask timeoutTask = null;

    /** The pending timeout action: 0 none, 1 shift key, 2 character cycling. */
    private int pendingAction;

    // predefined character groups
    /** A complete set of available uppercase characters in the device font. */
    private static char[][] upperChars = null;

    /** A complete set of available lowercase characters in the device font. */
    private static char[][] lowerChars = null;

    /** A complete set of defined digits in the original character order. */
    private static char[][] digitChars = null;

    /**
     * The uppercase character set without the line break marker.
     */
    private static char[][] upperAscii = null;

    /** The lowercase character set without the line break marker. */
    private static char[][] lowerAscii = null;

    /**
     * The digit set without the line break marker.
     */
    private static char[][] digitAscii = null;

    private static final int shiftKey;

    private static final int poundKey;

    // the currently active character set
    /** The active character group references. */
    private char[][] activeChars;

    static {
        shiftKey = Midlet.getConfigurationPropertyInt("key_shift");
        poundKey = Midlet.getConfigurationPropertyInt("key_pound");
        // A group's position equals the index from keyToIndex. Group 10 is treated as the shift
        // key and is never previewed. Digits inside a group are what a held key jumps to.
        upperChars = new char[][] { { '+', '0' }, { '.', ',', '-', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1', '\"', '&', '\\', '~',
                '^', '\u00A1', '\u00BF', '#' }, { 'A', 'B', 'C', '2', '\u00C1', '\u00C0', '\u00C2', '\u00C4', '\u00C5',
                '\u00C3', '\u00C6', '\u00C7' }, { 'D', 'E', 'F', '3', '\u00C9', '\u00C8', '\u00CA', '\u00CB' }, { 'G', 'H',
                'I', '4', '\u00CD', '\u00CC', '\u00CE', '\u00CF' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '\u00D1', '6',
                '\u00D3', '\u00D2', '\u00D4', '\u00D6', '\u00D5' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8',
                '\u00DA', '\u00D9', '\u00DB', '\u00DC' }, { 'W', 'X', 'Y', 'Z', '9' }, { ' '},
                { ' ', '\u21B5', '_', '+', '-', '*', '/', '[', ']', '{', '}', '%', '=', '<', '>', '\u00A3', '\u20AC', '$' }};
        lowerChars = new char[][] { { '+', '0' }, { '.', ',', '-', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1', '\"', '&', '\\', '~',
                '^', '\u00A1', '\u00BF', '#' }, { 'a', 'b', 'c', '2', '\u00E1', '\u00E0', '\u00E2', '\u00E4', '\u00E5',
                '\u00E3', '\u00E6', '\u00E7' }, { 'd', 'e', 'f', '3', '\u00E9', '\u00E8', '\u00EA', '\u00EB' }, { 'g', 'h',
                'i', '4', '\u00ED', '\u00EC', '\u00EE', '\u00EF' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '\u00F1', '6',
                '\u00F3', '\u00F2', '\u00F4', '\u00F6', '\u00F5' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8',
                '\u00FA', '\u00F9', '\u00FB', '\u00FC' }, { 'w', 'x', 'y', 'z', '9' }, { ' '},
                { ' ', '\u21B5', '_', '+', '-', '*', '/', '[', ']', '{', '}', '%', '=', '<', '>', '\u00A3', '\u20AC', '$' }};
        digitChars = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' }, { '9' }, { '*'},
                { ' ', '\u21B5', '_', '+', '-', '*', '/', '[', ']', '{', '}', '%', '=', '<', '>', '\u00A3', '\u20AC', '$' }  };
        upperAscii = stripMarkers(upperChars);
        lowerAscii = stripMarkers(lowerChars);
        digitAscii = stripMarkers(digitChars);

        // One timer thread is shared by all instances.
        timer = new Timer();
    }

    /**
     * Creates a new multi-tap handler for the given editor.
     * 
     * @param field The <code>TextEditor</code> to insert text into.
     */
    public Refreshable(final TextEditor field) {
        cancelTimeout();
        this.editor = field;
        multiTapEnabled = true;

        initHistory();

        justStarted = true;
        currentChar = -1;
        lastIndex = -1;
        charIndex = 0;

        // lowercase mode
        setMode(2);
    }

    /**
     * Sets the handler to numeric input mode.
     */
    public void useNumericMode() {
        currentMode = 3;
        setMode(currentMode);
    }

    /**
     * Enables/disables multi-tap input.
     * 
     * @param value Whether to enable multi-tap input.
     */
    public void setMultiTapEnabled(final boolean value) {
        multiTapEnabled = value;
    }

    /**
     * Called when a key is pressed.
     * 
     * @param keyCode The key code.
     * @param repeat Whether this is a repeat event originating from holding the key down.
     * @return Returns the pending character, or -1 if there is none.
     */
    public synchronized int pressKey(final int keyCode, final boolean repeat) {
        cancelTimeout();

        // a key press ends the swallowing of key releases
        justStarted = false;

        final int index = keyToIndex(keyCode);

        // Pressing another key commits what the previous key was cycling.
        if (index != lastIndex) {
            // a key different from the previous one was pressed
            // we cycled thru the characters of the previous key, commit previous input
            commit();
        }
        lastIndex = index;

        if (index == -1) {
            // no valid character
            currentChar = -1;
            return -1;
        }

        // currentChar -2 is a delete event; commit passes it to the editor in place of a
        // character.
        if (index == 100) {
            // delete key: pass the backspace event on to the editor
            currentChar = -2;
            commit();
            return -1;
        }

        final char[][] chars;
        // choose the character set to work with
        if (currentMode != 3 && editor.isEditing() && multiTapEnabled) {
            if (editor instanceof TextEditorScreen) {
                chars = upperAscii;
            } else {
                chars = upperChars;
            }
        } else {
            chars = activeChars;
        }

        if (repeat) {
            // a held key jumps directly to the digit of its character group
            final char[] group = chars[index];
            boolean hasDigit = false;
            int i = 0;

            // i is incremented once more after the digit is found, hence i - 1 below. In
            // {'A','B','C','2',...} the loop ends at 4 and pos is 3. A group without a digit keeps
            // the current position.
            for (final int len = group.length; i < len && !hasDigit; i++) {
                // digit char found
                hasDigit = "0123456789".indexOf(group[i]) != -1;
            }

            // the position of the digit
            final int pos = hasDigit ? i - 1 : -1;

            if (pos != -1) {
                charIndex = pos;
            }
        }

        currentChar = chars[index][charIndex];

        if (index != 10) {
            ScreenManager2.showCharacter(chars[index], charIndex);
        }
        charIndex = (charIndex + 1) % activeChars[index].length;

        // For shift, currentChar becomes -5 and a 1000 ms timeout is scheduled. releaseKey
        // switches mode only while this action is still pending.
        if (index == 10) {
            // wait for the shift key to be released
            scheduleTimeout(1, 1000);
            currentChar = -5;
            return -1;
        }

        // if there's more than one character to be cycled in the current set, start the timer
        if (activeChars[index].length > 1) {
            // Cycling groups commit after 1200 ms, or after 950 ms while the key is held.
            scheduleTimeout(2, repeat ? 950 : 1200);
            return currentChar;
        }

        // A single-character group is committed at once with action -6.
        endSession(-6);

        return -1;
    }

    /**
     * Called when a key is released.
     * 
     * @param keyCode The key code.
     * @return Returns the current character.
     */
    public synchronized int releaseKey(final int keyCode) {
        // Swallows the first release after construction or after a timed commit, so the release of
        // the key that started it is not processed.
        if (justStarted) {
            justStarted = false;
            currentChar = -1;
            lastIndex = -1;
            return currentChar;
        }

        final int index = keyToIndex(keyCode);

        switch (index) {
            case -1: // invalid key
                return -1;
            case 10: // shift key

                if (pendingAction == 1) {
                    cancelTimeout();
                    currentChar = -1;
                    lastIndex = -1;
                    int pos;

                    // the index of the current mode in the history array
                    for (pos = 0; pos < historyCount && history[pos] != currentMode; pos++) {
                        ;
                    }

                    // the mode index to be activated
                    pos = (pos + 1) % historyCount;
                    currentMode = history[pos];
                    setMode(currentMode);
                }
        }

        return currentChar;
    }

    /**
     * Commits the pending character, if any.
     */
    public synchronized void commit() {
        endSession(-1);
    }

    /**
     * Inserts the currently marked character and ends the current input session.
     * 
     * @param action Flag passed on to the <code>insertChar</code> implementation
     */
    private synchronized void endSession(final int action) {
        ScreenManager2.showCharacter(null, 0);
        // -1 means nothing is pending; other negative values are event codes handed to the editor.
        // The preview is cleared either way.
        if (currentChar == -1) {
            // nothing to commit
            return;
        }
        cancelTimeout();

        editor.insertChar(currentChar, action);
        currentChar = -1;
        lastIndex = -1;
        charIndex = 0;
    }

    /**
     * Returns the current mode.
     * 
     * @return The current mode.
     */
    public int getMode() {
        return currentMode;
    }

    /**
     * Maps key codes to character set indexes.
     * 
     * @param keyCode The key code to analyze.
     * @return the key's array index in the character set to use
     */
    private static int keyToIndex(final int keyCode) {

        // delete key
        if (keyCode == ScreenManager2.keyDelete) {
            return 100;
        }

        // Star and pound map to group indexes read from configuration rather than fixed ones.
        switch (keyCode) {
            case Canvas.KEY_POUND: // pound key
                return poundKey;
            case Canvas.KEY_STAR: // star key
                return shiftKey;
            case Canvas.KEY_NUM0: // 0
                return 0;
            case Canvas.KEY_NUM1: // 1
                return 1;
            case Canvas.KEY_NUM2: // 2
                return 2;
            case Canvas.KEY_NUM3: // 3
                return 3;
            case Canvas.KEY_NUM4: // 4
                return 4;
            case Canvas.KEY_NUM5: // 5
                return 5;
            case Canvas.KEY_NUM6: // 6
                return 6;
            case Canvas.KEY_NUM7: // 7
                return 7;
            case Canvas.KEY_NUM8: // 8
                return 8;
            case Canvas.KEY_NUM9: // 9
                return 9;
        }

        return -1;
    }

    /**
     * Activates the given mode.
     * 
     * @param newMode The new mode: 1 uppercase, 2 lowercase, 3 digits, 5 lowercase (alternate layout).
     * @return Was the new mode accepted? <code>true</code> if newMode was correctly set.
     */
    private boolean setMode(final int newMode) {
        switch (newMode) {
            case 2:
                // TextEditorScreen editors get the sets without the line break marker.
                if (editor instanceof TextEditorScreen) {
                    activeChars = lowerAscii;
                } else {
                    activeChars = lowerChars;
                }
                break;
            case 1:
                if (editor instanceof TextEditorScreen) {
                    activeChars = upperAscii;
                } else {
                    activeChars = upperChars;
                }
                break;
            case 3:
                if (editor instanceof TextEditorScreen) {
                    activeChars = digitAscii;
                } else {
                    activeChars = digitChars;
                }
                break;
            case 5:
                if (editor instanceof TextEditorScreen) {
                    activeChars = lowerAscii;
                } else {
                    activeChars = lowerChars;
                }
                break;
            default:
                return false;
        }
        // Only accepted modes reach the editor; an unknown mode returns false and leaves
        // activeChars unchanged.
        editor.notifyMode(newMode);
        return true;
    }

    /**
     * Initializes the mode history and resets the current mode.
     * 
     * @return Was the initialization successful? <code>true</code> if the history was successfully initialized.
     */
    private boolean initHistory() {
        // The alternate layout cycles four modes, otherwise three; both start in lowercase (2).
        if (alternateLayout) {
            historyCount = historyLimit;
            history = new int[historyCount];

            history[0] = 2;
            history[1] = 1;
            history[2] = 3;
            history[3] = 5;
            state = 2;
        } else {
            historyCount = historyLimit - 1;
            history = new int[historyCount];

            history[0] = 2;
            history[1] = 1;
            history[2] = 3;
            state = 2;
        }

        // Only the mode number is reset here; activeChars and the editor's mode change at the next
        // setMode.
        currentMode = state;
        return true;
    }

    /**
     * Enables/disables the alternate layout.
     * 
     * @param value The value to assign to the switch
     */
    public void setAlternateLayout(final boolean value) {
        alternateLayout = value;
        initHistory();
    }

    /**
     * Schedules a timeout for the given action, replacing a running one.
     * 
     * @param action The action to perform when the timeout expires.
     * @param waitTimeMillis The wait time in milliseconds.
     */
    private void scheduleTimeout(final int action, final long waitTimeMillis) {
        // cancelTimeout resets pendingAction to 0 when a task is still set, so the action assigned
        // here survives only if no task is pending. pressKey cancels before calling this.
        if (action != pendingAction) {
           pendingAction = action;
        }

        cancelTimeout();

        try {
            // A TimerTask cannot be scheduled twice, so a new one is made per timeout. schedule
            // throws IllegalStateException if the timer has been cancelled.
            timeoutTask = new RefreshTask2(this);
            timer.schedule(timeoutTask, waitTimeMillis);
        } catch (IllegalStateException e) {
            cancelTimeout();
        }
    }

    /**
     * Cancels a running timeoutTask.
     */
    private synchronized void cancelTimeout() {
        // Acts only when both an action and a task are set, and then also clears the action.
        if (pendingAction != 0 && timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
            pendingAction = 0;
        }
    }

    /**
     * Called when a timeout occurs.
     */
    protected synchronized void onTimeout() {
        // Only character cycling (2) commits on timeout. justStarted then swallows the release of
        // that key.
        switch(pendingAction) {
            case 2:
                commit();
                justStarted = true;
                break;
        }
    }

    /**
     * Removes the line break marker from each character group.
     * 
     * @param data The character groups to strip.
     * @return The character groups, each without the line break marker.
     */
    private static char[][] stripMarkers(final char[][] data) {
        final char[][] result = new char[data.length][];
        for (int i = 0; i < data.length; i++) {
            boolean control = false;
            for (int j = 0, dataLen = data[i].length; j < dataLen && !control; j++) {
                // flag set if a line break marker was found
                control = data[i][j] == 8629;
            }

            // Groups without a marker share the source array rather than a copy.
            if (control) {
                // a marker was found, create new array
                if (data[i].length > 0) {
                    // One slot fewer, since each group holds at most one marker.
                    result[i] = new char[data[i].length - 1];
                } else {
                    result[i] = new char[0];
                 }

                // the array position
                int pos = 0;

                // copy the data
                for (int j = 0, dataLen = data[i].length; j < dataLen; j++) {
                    if (data[i][j] != 8629) {
                        result[i][pos++] = data[i][j];
                    }
                }
            } else {
                // no marker found, use old array
                result[i] = data[i];
            }
        }
        return result;
    }
}
