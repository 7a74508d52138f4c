/*
 * Editor with two layouts chosen by textMode. Text mode, entered through setText(String, boolean),
 * never scrolls and has its own height and vertical centring; the other layout shows a caret, pins
 * the scroll offset to 0 and uses mode 0. setText(String) rebuilds the buffer with newlines turned
 * into spaces and swaps the cursor type for the current layout, saving and restoring the scroll
 * offset and mode across the switch. The width comes from the background image, or else from
 * altWidth or defaultWidth depending on the screen.
 */
package unnamed;

/**
 * @pattern State pattern: behavior is changed based on the text mode
 * 
 */
public final class TextEditorScreen extends TextEditor {
    public boolean modified = false;
    private short defaultWidth;
    private short altWidth;
    private byte initialMode = 0;
    private short savedScroll = 0;
    private boolean textMode;

    public TextEditorScreen(short j, short altWidth) {
        this("", j, (short) FontRegistry.getRegularSmallFont().getHeight());
        this.altWidth = altWidth;
        // Captures the width the superclass constructor set, which hideSuggestions later uses as
        // the fallback width.
        defaultWidth = width;
        hideSuggestions();
    }

    public TextEditorScreen(byte mode) {
        this("", (short) 0, (short) FontRegistry.getRegularSmallFont().getHeight());
        this.mode = mode;
        // Remembered so that setText can restore it on its text-mode branch.
        initialMode = mode;
        hideSuggestions();
    }
    
    private TextEditorScreen(String text, short width, short fontHeight) {
        super(text, width, fontHeight, true);
    }

    protected final void setText(String text, boolean resetPosition) {
        textMode = true;
        super.setText(text, resetPosition);
    }

    /**
     * Select all text in this text editor
     */
    public final void clearSelection() {
        selectionActive = true;
        buffer.dirty = true;

        // Every element of buffer.lines is cast to TextEditor2 and masked.
        int size = buffer.lines.size();
        for (int i = 0; i < size; i++) {            
            ((TextEditor2)buffer.lines.elementAt(i)).masked = true;
        }
    }

    public final void setText(String text) {
        boolean singleLine;
        this.text = text;

        short contentWidth = getContentWidth();
        // Newlines become spaces, so the buffer holds a single paragraph; null text is treated as
        // empty.
        buffer = new TextBuffer(this, text == null ? "" : text.replace('\n', ' '), this.font,
                contentWidth, this.height, this.selectionActive, true, null);
        
        Cursor newCursor;
        singleLine = !textMode;
        short cursorWidth = contentWidth;
        int smallMode = singleLine ? 1 : 0;
        TextEditorScreen self = this;
        // singleLine and smallMode invert textMode twice, so textMode keeps its current value and
        // only selects the branch below.
        self.textMode = smallMode == 0;

        if (self.textMode) {
            // Restores the scroll offset and mode saved by the other branch.
            self.scrollOffset = self.savedScroll;
            self.mode = self.initialMode;
            newCursor = new RowCursor(self.buffer, cursorWidth);
        } else {
            // Saves the scroll offset and mode for the text-mode branch, then pins the view to the
            // start of the buffer.
            self.savedScroll = self.scrollOffset;
            self.scrollOffset = 0;
            self.initialMode = self.mode;
            self.mode = 0;
            newCursor = new Cursor(self.buffer, cursorWidth);
            self.buffer.setStart(new TextCursor(self.buffer, 0, 0, 0));
        }
        
        self.buffer.setTextMode(self.textMode);
        self.setShowCaret(!self.textMode);

        if (self.cursor != null) {
            // The position is carried over only when a previous cursor exists; on the first call
            // the new cursor keeps its own start.
            newCursor.copyPositionFrom(self.cursor);
        }
        self.cursor = newCursor;
    }

    public final void pageDown() {
        // Paging is disabled in this editor
    }

    public final void pageUp() {
        // Paging is disabled in this editor
    }

    public final void setFocused(boolean focus) {
        super.setFocused(focus);
        if (!textMode) {
            return;
        }

        // Only modified text in text mode reacts here: gaining focus with text selects from the
        // origin in mode 0, and losing focus drops the selection start and switches to mode 5.
        if (modified) {
            if (focus) {
                if (getText().length() > 0) {
                    selectionStart = new TextCursor(buffer, 0, 0, 0);
                    cursor.resetToStart();
                    if (getText().length() > 0) {
                        setMode((byte) 0);
                    }
                    selecting = true;
                }
            } else {
                selectionStart = null;
                setMode((byte) 5);
            }
        }
    }

    public final short getHeight3() {
        if (!textMode) {
            return super.getHeight3();
        }

        Drawable backgroundImage = getBackgroundImage();
        if (backgroundImage == null) {
            // Without a background image the height is the baseline plus 5, e.g. 17 for a baseline
            // of 12.
            return (short) (font.getBaseline() + 4 + 1);
        } else {
            return (short) backgroundImage.getHeight();
        }
    }

    public final boolean canScroll() {
        if (!textMode) {
            return super.canScroll();
        }
        return false;
    }

    public final void setWidth2(short width) {
        super.setWidth2(width);
        // Resizing records the current offset so that the next pass through the text-mode branch
        // of setText restores it.
        savedScroll = scrollOffset;
    }

    protected final void drawContent(OffsetGraphics g, TextCursor start, TextCursor end) {
        buffer.render(g, this.cursor, start, end, this.textMode, this.wordWrap);
    }

    protected final void onLayout() {
        super.onLayout();
    }

    protected final void onKeyEvent(int keyCode, int action, boolean shiftDown) {
        // Key code 10, a line feed, is swallowed, in line with setText replacing newlines.
        if (keyCode != 10) {
            super.onKeyEvent(keyCode, action, shiftDown);
        }
    }

    protected final void onEnter() {
        this.owner.focusPrevious();
    }

    protected final void onExit() {
        this.owner.focusNext();
    }

    protected final void setSize(short width, short height) {
        if (!textMode) {
            super.setSize(width, height);
            return;
        }

        // In text mode the requested size is ignored, and the width is recomputed from the
        // background image or the screen.
        hideSuggestions();
    }

    private void hideSuggestions()
    {
        Drawable backgroundImage = getBackgroundImage();
        if (backgroundImage != null) {
            this.setWidth((short)backgroundImage.getWidth());
        } else {
            // isMatchingScreen picks altWidth, otherwise defaultWidth is used; the cursor's
            // position is set again after the width changes.
            this.setWidth(ScreenUtil.isMatchingScreen() ? this.altWidth : this.defaultWidth);
            if (cursor != null) {
                cursor.setPosition(cursor.getPosition());
            }
        }
    }

    protected final short getTextOffsetX() {
        // Shifts the text horizontally by the scroll offset in both layouts.
        return (short) (super.getTextOffsetX() + scrollOffset);
    }

    protected final short getTextOffsetY() {
        if (!textMode) {
            return super.getTextOffsetY();
        }
        // Centres the text vertically: a height of 20 and a baseline of 12 add (20 - 12) / 2 - 1 =
        // 3 to the offset.
        return (short) (super.getTextOffsetY() + (height - font.getBaseline() >> 1) - 1);
    }

    protected final void onUpdate() {
        // Updates are skipped entirely in text mode.
        if (!textMode) {
            super.onUpdate();
        }
    }
}
