/*
 * A multi-line text editing widget built on ScrollableWidget. It keeps its text in a TextDocument
 * of paragraphs, and a Metrics object (hyphenator) holds the caret cursor. Key events go through
 * handleKey into an input handler, then into insertKey or insertCharWithCompletion, which change
 * the document and can place word-prediction suggestions. The caret and selectionAnchor together
 * define the selection used by copy, cut, paste, search and painting. editState, driven by
 * changeState, decides which soft-key commands are offered, and onResult runs the chosen command.
 * Structural changes to the document hold document.lock with document.updating set.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;

public class TextEditor extends ScrollableWidget implements ResultCallback, SizeListener, ValueListener {
    /**
     * Paragraph model; the first loadText creates it, and later loads only hand it new
     * pendingText, so the same instance stays in use.
     */
    protected TextDocument document;
    /**
     * Holds the caret cursor into document; loadText and UNDO replace it with a new Metrics, so
     * other objects must not keep a reference to it.
     */
    protected Metrics hyphenator;
    /**
     * MultiTapInput or MailPoller, chosen in initialize from the "qwerty" configuration flag; it
     * turns raw key presses into characters.
     */
    private KeyInput inputHandler;
    /**
     * True while the selection was made by searchIn; the next arrow key, or any non-left/right key
     * on an empty document, drops that selection.
     */
    protected boolean searchSelected = false;
    /**
     * Fixed end of the selection, whose other end is the caret; null means nothing is selected.
     */
    protected DocumentCursor selectionAnchor;
    private boolean editable;
    /**
     * One of the three conditions in isCompletionActive; setPredictor sets it, and setInputMode
     * turns it off for mode 5.
     */
    private boolean highlightEnabled;
    private PredictiveEditor predictiveEditor;
    /**
     * Consecutive DOWN and UP presses; resetMenu offers page commands once either count passes 2,
     * and any other key resets both.
     */
    private short forwardStepCount = 0;
    private short backStepCount = 0;
    /**
     * Current soft-key menu state; changeState sets it to 0, 1, 4, 5, 6 or 8.
     */
    private byte editState = 0;
    protected boolean wordWrap = false;
    /**
     * Character limit checked by canAcceptInput; -1 disables the check.
     */
    private int maxChars = -1;
    private boolean commandsEnabled = true;
    private boolean drawBorder;
    protected int fillColor;
    protected int backgroundColor;
    private int unfocusedColor;
    /**
     * Used by getHeight as the widget height; -1 means one text line plus padding.
     */
    private int widthHint;
    private int normalColor;
    private int focusedColor;
    private int readonlyColor;
    private boolean roundedCorners;
    private int borderColor;
    /**
     * Interval passed to FrameTimer.get when the editor is created and on every focus change.
     */
    private short refreshInterval = 100;
    /**
     * Baseline text that isModified compares against; set by loadText and updateLoadedText.
     */
    protected String loadedText;
    /**
     * Last value returned by inputHandler.onKeyPress; -1 means the key produced no character.
     */
    private int pendingChar = -1;
    /**
     * 0 paints a drawn rectangle background, 1 a tab sprite, and any other value a toolbar sprite;
     * hasScrollBar also reads it.
     */
    protected byte fontStyle = 0;
    /**
     * Subtracted from the text layout width in getAvailableHeight and added back for the painted
     * background width and the caret x position.
     */
    protected short verticalOffset = 0;
    /**
     * Read once when the class loads; gates the INSERT_SYMBOL command.
     */
    private static final boolean symbolTableEnabled = Midlet.getConfigurationPropertyBoolean("showSymbolTable");
    /**
     * Read once when the class loads; selects the input handler and the insertion path in
     * insertKey and handleKey.
     */
    private static final boolean qwertyLayout = Midlet.getConfigurationPropertyBoolean("qwerty");
    private WordPredictor wordPredictor;
    private boolean skipBackground;
    /**
     * Drag scroll factor from the "scrollDirection" property; handlePointerDrag scrolls to
     * scrollStep * y / 10.
     */
    private int scrollStep;
    private String title = "";
    /**
     * Last search parameters, recorded by every searchIn call so SEARCH_NEXT can repeat the
     * search.
     */
    private String searchText;
    private boolean searchMatchCase = false;
    private boolean searchWrapAround = false;
    /**
     * Time of the last key press; handleKeyRepeated uses it to detect a long press.
     */
    private long lastPressTime;

    /**
     * Creates an empty, read-only editor; a height of 0 makes widthHint -1, so getHeight reports a
     * single text line.
     */
    public TextEditor(short dim) {
        this("", dim, (short) 0, false);
    }

    protected TextEditor(String text, short w, short h, boolean editable) {
        super(w, h);
        // A height of 0 is stored as -1, meaning "size to one line" in getHeight.
        widthHint = (h == 0) ? -1 : h;
        initialize(text, editable);
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Joins paragraphs with '\n' between them; for example, paragraphs "a" and "b" give "a\nb",
     * and an empty paragraph list gives "". The buffer capacity only affects allocation.
     */
    public final String documentText() {
        final TextDocument doc = document;
        StringBuffer output = new StringBuffer(20480);
        Vector paragraphs = doc.getParagraphs();
        int paraCount = paragraphs.size();
        for (int i = 0; i < paraCount; i++) {
            Paragraph para = (Paragraph) paragraphs.elementAt(i);
            para.appendRange(output, null, null);
            output.append("\n");
        }
        // Each paragraph was followed by '\n', so the last one is removed to avoid a trailing
        // separator.
        if (output.length() > 0 && output.charAt(output.length() - 1) == '\n') {
            output.deleteCharAt(output.length() - 1);
        }
        return output.toString();
    }

    /**
     * Replaces the whole text; the selection is cleared first so the anchor does not point into
     * the old paragraphs.
     */
    public void loadText(String text) {
        resetSelection();
        loadedText = text;
        short clipWidth = getAvailableHeight();
        if (document == null) {
            document = new TextDocument(this, text, font, clipWidth, (short) (height - 4), wordWrap, false, this);
        } else {
            // A reused document gets a fresh undo history, so UNDO cannot go back past a load.
            document.pendingText = text;
            document.undoHistory = new ResponseBuffer();
        }
        // The caret is rebuilt on every load, so it starts over on the new text.
        hyphenator = new Metrics(document, clipWidth);
        buildCommandList(null);
        notifyRepaint();
    }

    public final void updateLoadedText() {
        loadedText = documentText();
    }

    /**
     * A read-only editor is never reported as modified. With an empty baseline, a document whose
     * text is only "\n" counts as unchanged, while any other non-empty text counts as modified.
     */
    public final boolean isModified() {
        if (!editable) return false;
        String current = documentText();
        if (loadedText == null || loadedText.length() == 0) {
            if (current.length() == 1 && current.charAt(0) == '\n') return false;
            if (current.length() > 0) return true;
            return false;
        }
        if (!loadedText.equals(current)) return true;
        return false;
    }

    public final void setCaretVisible(boolean visible) {
        inputHandler.setTextEnabled(visible);
    }

    /**
     * A non-null predictor creates a PredictiveEditor and turns on highlighting and the input
     * handler's extended history; null turns all three off. isCompletionActive needs
     * highlightEnabled, predictiveEditor and wordPredictor together.
     */
    public final void setPredictor(WordPredictor predictor, boolean showPrediction) {
        this.wordPredictor = predictor;
        if (predictor != null) {
            predictiveEditor = new PredictiveEditor(this, predictor, showPrediction);
            highlightEnabled = true;
            inputHandler.setExtendedHistory(true);
        } else {
            predictiveEditor = null;
            highlightEnabled = false;
            inputHandler.setExtendedHistory(false);
        }
    }

    /**
     * Recomputes the layout width for both the document and the caret; for example, a widget width
     * of 100 with no sprite and offset 10 gives 100 - 6 - 10 = 84.
     */
    public void setVerticalOffset(short verticalOffset) {
        this.verticalOffset = verticalOffset;
        final short clipWidth = getAvailableHeight();
        if (document != null) document.setWidth(clipWidth);
        if (hyphenator != null) hyphenator.setWidth(clipWidth);
    }

    public final void setMaxChars(int newMaxChars) {
        maxChars = newMaxChars;
    }

    public final void resetInput() {
        inputHandler.setDigitMode();
    }

    /**
     * Sets backgroundColor directly; updateColors assigns backgroundColor in every branch, so the
     * next recolor replaces this value.
     */
    public final void setDefaultBackground() {
        backgroundColor = 14936556;
    }

    public final void clearHighlightColor() {
        fillColor = 0;
    }

    public final void disableCommands() {
        commandsEnabled = false;
    }

    public final void applyStyle() {
        updateColors();
    }

    public final void applyDisplay() {
        updateColors();
    }

    /**
     * Sets normalColor, the fill that updateColors uses only for a read-only editor whose visible
     * flag is false, to 0, then recolors.
     */
    public final void resetScrollPosition() {
        normalColor = 0;
        updateColors();
    }

    public final void setFocusedColor(int focusedColor) {
        this.focusedColor = focusedColor;
        updateColors();
    }

    /**
     * Stores the value in unfocusedColor, which updateColors uses as the background whenever the
     * visible flag is true.
     */
    public final void setNormalColor(int normalColor) {
        this.unfocusedColor = normalColor;
        updateColors();
    }

    public final void setReadonlyColor(int readonlyColor) {
        this.readonlyColor = readonlyColor;
        updateColors();
    }

    public final void enableRoundedCorners() {
        roundedCorners = true;
    }

    public final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public final void setBorderVisible(boolean borderVisible) {
        drawBorder = borderVisible;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
        updateColors();
    }

    /**
     * Locking turns off both editing and the widget itself; unlocking turns both back on.
     */
    public final void setLocked(boolean locked) {
        setEditable(!locked);
        setEnabled(!locked);
    }

    public boolean isInteractive() {
        return true;
    }

    public short getHeight() {
        // In auto mode the height is the line height plus 5; for example, a 16-pixel line gives
        // 21.
        return (short) (widthHint == -1 ? font.getLineHeight() + 4 + 1 : widthHint);
    }

    public final int getContentHeight() {
        // Adds 4 pixels of padding to the document's pixel height; getPaddedHeight subtracts the
        // widget height from this value.
        return document.getPixelHeight() + 4;
    }

    public final void setWidthHint(int h) {
        widthHint = h;
        // The document view height is kept 4 pixels below the hint to leave room for padding.
        if (document != null) document.setViewHeight((short) (h - 4));
    }

    /**
     * Layout is only recomputed when the width actually changes, since reflowing is done on both
     * the caret and the document.
     */
    public final void setWidth(short w) {
        if (width != w) {
            width = w;
            short clipWidth = getAvailableHeight();
            if (hyphenator != null) {
                hyphenator.setWidth(clipWidth);
            }
            if (document != null) {
                document.setWidth(clipWidth);
            }
        }
    }

    public final void setHeight(short h) {
        super.setHeight(h);
        // Unlike setWidthHint, the height is passed to the document without subtracting padding.
        if (document != null) document.setViewHeight(h);
    }

    /**
     * Estimates whether yOffset lies below all the text. Each paragraph's line count is estimated
     * as offsetOf(null) times the width of 'i', divided by the paragraph width, plus one. Each
     * estimate is multiplied by the line height and subtracted from yOffset. For example, 50
     * characters, an 'i' width of 4 and a width of 100 give 3 lines; at a 12-pixel line height
     * that removes 36, so yOffset 40 over that one paragraph leaves 4 and returns true.
     */
    public final boolean isWithinContent(int yOffset) {
        final TextDocument document = this.document;
        int distance = yOffset;
        int offset = 0;
        int count = document.getParagraphs().size();
        // Stops as soon as the remaining distance goes negative, because the offset then falls
        // inside a paragraph.
        while (offset < count && distance >= 0) {
            Paragraph para = document.getParagraph(offset);
            int lines = para.offsetOf((Component) null) * para.metrics.charWidth('i') / para.width + 1;
            distance = distance - lines * para.metrics.getLineHeight();
            offset++;
        }
        if (distance >= 0) return true;
        return false;
    }

    public final void layoutContent() {
        updateColors();
    }

    /**
     * Updates the soft-key commands and colors when focus changes. Gaining focus adds the editor's
     * commands. Losing focus removes them, restores the right label from the title, drops any
     * selection, and finally commits a pending prediction through flushTyping.
     */
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        FrameTimer.get(refreshInterval, this);
        forwardStepCount = 0;
        backStepCount = 0;
        // Commands are only touched when the parent has soft keys and commands are enabled; colors
        // are recomputed in every case.
        if (parent.softKeys != null && commandsEnabled) {
            if (focused) {
                if (parent.softKeys != null) buildCommandList(parent.softKeys.titleText);
            } else {
                clearCommands("");
                if (parent.softKeys.titleText != null) selectCommand(parent.softKeys.titleText);
                resetSelection();
            }
        }
        updateColors();
        if (!focused) {
            flushTyping();
        }
    }

    /**
     * Returns the attachments of all paragraphs, in paragraph order, in a new Vector.
     */
    public final Vector collectItems() {
        final TextDocument doc = document;
        final Vector output = new Vector();
        Vector paragraphs = doc.getParagraphs();
        int count = paragraphs.size();
        for (int i = 0; i < count; i++) {
            ((Paragraph) paragraphs.elementAt(i)).collectAttachments(output);
        }
        return output;
    }

    /**
     * Collects each paragraph's persistable content, in paragraph order, into a new Vector.
     */
    public final Vector collectSegments() {
        final TextDocument doc = document;
        Vector output = new Vector();
        int count = doc.getParagraphs().size();
        for (int i = 0; i < count; i++) {
            doc.getParagraph(i).collectPersistables(output);
        }
        return output;
    }

    public final void copySegmentsTo(Vector dest) {
        document.forEachParagraph(dest, false);
    }

    /**
     * Appends an attachment as its own paragraph after the text. The undo snapshot is pushed
     * before taking the lock, so UNDO restores the state from before the attachment was added.
     */
    public final void appendAttachment(Persistable attachment) {
        final TextDocument document = this.document;
        document.pushUndo();
        synchronized (document.lock) {
            document.updating = true;
            try {
                // A document holding only one empty paragraph first gets a newline, so the
                // attachment does not replace that paragraph.
                if (document.getParagraphs().size() == 1 && document.getParagraph(0).isEmpty()) {
                    document.insertText("\n", new Metrics(document, document.width), true);
                }
                int index = document.ensureTrailingParagraph();
                Vector paraList = document.getParagraphs();
                Paragraph previous = (index <= 0) ? null : document.getParagraph(index - 1);
                // An empty spacer paragraph is inserted unless the paragraph just before the
                // insertion point is already empty, so the attachment never sits directly under
                // text.
                if (index == 0 || (previous != null && !previous.isEmpty())) {
                    paraList.insertElementAt(new Paragraph(
                            document, "", document.font, document.width,
                            document.viewHeight, document.backgroundRetry, document.store,
                            document.wordWrap), index++);
                }
                Paragraph newPara = new Paragraph(document, document.font,
                        document.width, document.viewHeight, document.backgroundRetry,
                        document.store, document.wordWrap);
                newPara.add(new AttachmentItem(document.font, document.width,
                        document.viewHeight, document.store, document, newPara, attachment));
                paraList.insertElementAt(newPara, index);
            } finally {
                // Cleared in finally so that an exception while inserting cannot leave the
                // document marked as updating.
                document.updating = false;
            }
        }
    }

    public final void clearSelectionState() {
        document.forEachParagraph(null, true);
    }

    /**
     * Drops the selection, switches the menu to state 5 and requests a repaint.
     */
    private void resetSelection() {
        selectionAnchor = null;
        changeState((byte) 5);
        notifyRepaint();
    }

    /**
     * Returns the removed selection text, or "" when nothing is selected. deleteSelectedText
     * already clears the anchor; the extra reset and state 4 then set the menu to offer PASTE.
     */
    private String cutSelection() {
        String result;
        if ((result = getSelectedText()).length() > 0) {
            deleteSelectedText();
            resetSelection();
            changeState((byte) 4);
            return result;
        }
        return "";
    }

    /**
     * The document reflows with the new font and the caret's deleteCurrent runs; previousFont
     * below does the same.
     */
    public final void nextFont() {
        super.nextFont();
        document.setFont(font);
        hyphenator.deleteCurrent();
    }

    public final void previousFont() {
        super.previousFont();
        document.setFont(font);
        hyphenator.deleteCurrent();
    }

    /**
     * Moves every non-local AttachmentItem out of the document into collectedItems. Paragraphs and
     * their items are walked from the end, so removing an element never shifts an index that has
     * not yet been visited. Items are therefore collected in reverse document order.
     */
    public final void commitPendingEdits(Vector collectedItems) {
        final TextDocument document = this.document;
        synchronized (document.lock) {
            document.updating = true;
            try {
                Vector paragraphs = document.getParagraphs();
                for (int i = paragraphs.size() - 1; i >= 0; i--) {
                    Paragraph para = document.getParagraph(i);
                    if (!para.isEmpty()) {
                        boolean modified = false;
                        for (int cursor = para.size() - 1; cursor >= 0; cursor--) {
                            Component item = para.componentAt(cursor);
                            if (item instanceof AttachmentItem && !((AttachmentItem) item).isLocal) {
                                collectedItems.addElement(item);
                                para.remove(item);
                                modified = true;
                            }
                        }
                        if (modified) para.updatePager();
                        // Only paragraphs that had content and became empty are removed;
                        // paragraphs that were already empty stay.
                        if (para.isEmpty()) paragraphs.removeElementAt(i);
                    }
                }
            } finally {
                document.updating = false;
            }
        }
        DocumentCursor documentEnd = this.document.getEndCursor();
        // Moves the caret to the end of the document if removing items left it past the end.
        if (hyphenator.cursor.isAfter(documentEnd)) hyphenator.setCursor(documentEnd);
    }

    /**
     * Inserts each item as its own paragraph at the trailing position. Walking the source from the
     * end while the index grows reverses the order, so [A, B, C] becomes C, B, A. A vector filled
     * by commitPendingEdits therefore comes back in document order. Null or empty input does
     * nothing.
     */
    public final void insertItems(Vector sourceItems) {
        final TextDocument document = this.document;
        if (sourceItems == null || sourceItems.isEmpty()) return;
        synchronized (document.lock) {
            document.updating = true;
            try {
                int index = document.ensureTrailingParagraph();
                Vector paragraphs = document.getParagraphs();
                for (int i = sourceItems.size() - 1; i >= 0; i--) {
                    Paragraph para = new Paragraph(document, document.font, document.width,
                            document.viewHeight, document.backgroundRetry, document.store, document.wordWrap);
                    para.add((Component) sourceItems.elementAt(i));
                    paragraphs.insertElementAt(para, index++);
                }
            } finally {
                document.updating = false;
            }
        }
    }

    public final void handlePointerDrag(short x, short y) {
        // When the editor is read-only and nothing is selected, a drag scrolls the view instead of
        // moving the caret.
        boolean fastScroll = (!editable && selectionAnchor == null);
        if (fastScroll) {
            // Clamped to the range 0 to getPaddedHeight; for example, scrollStep 10 and y 35
            // scroll to 35.
            setScrollPosition(Math.min(getPaddedHeight(), Math.max(0, scrollStep * y / 10)));
            notifyRepaint();
            return;
        }
        // The caret moves to the touched position only if that is a different position, which
        // avoids needless repaints.
        if (!document.hitTest(x, y, position).isSamePosition(hyphenator.getCursor())) {
            hyphenator.setCursor(document.hitTest(x, y, position));
            notifyRepaint();
        }
    }

    /**
     * Runs a soft-key command and returns whether it was recognised. Commands are compared by
     * reference with the objects Localizer.findKey returns, so the command object must be that
     * same instance.
     */
    public final boolean onResult(Object command) {
        boolean handled = false;
        if (Localizer.findKey("BEGIN_SELECTION") == command) {
            selectionAnchor = new DocumentCursor(hyphenator.getCursor());
            changeState((byte) 0);
            handled = true;
        } else if (Localizer.findKey("PASTE") == command && editable) {
            if (SharedStringHolder.getInstance().getValue() != null) {
                String text = SharedStringHolder.getInstance().getValue();
                // Pasted text replaces any selection: the state changes rebuild the menu, then the
                // selection is cut before the clipboard text is inserted at the caret.
                changeState((byte) 6);
                changeState((byte) 7);
                cutSelection();
                document.insertText(text, hyphenator, true);
                notifyRepaint();
            }
            handled = true;
        } else if (Localizer.findKey("COPY") == command) {
            SharedStringHolder.getInstance().setText("");
            SharedStringHolder clipboard = SharedStringHolder.getInstance();
            // The selection is read before resetSelection clears the anchor; after that,
            // getSelectedText would return "".
            String tempText = getSelectedText();
            changeState((byte) 3);
            resetSelection();
            clipboard.setText(tempText);
            handled = true;
        } else if (Localizer.findKey("CUT") == command) {
            SharedStringHolder.getInstance().setText("");
            SharedStringHolder.getInstance().setText(cutSelection());
            handled = true;
        } else if (Localizer.findKey("UNDO") == command) {
            ResponseBuffer undoBuffer = document.undoHistory;
            Object entry = null;
            // tail counts the stored entries and head is the next write slot, so the newest entry
            // sits at head - 1, wrapping to the end; for example, capacity 10 and head 0 read slot
            // 9. The slot is then cleared and both counters step back.
            if (undoBuffer.tail > 0) {
                int previousIndex;
                if ((previousIndex = undoBuffer.head - 1) < 0) previousIndex = undoBuffer.capacity - 1;
                entry = undoBuffer.items.elementAt(previousIndex);
                undoBuffer.items.setElementAt(null, previousIndex);
                undoBuffer.head = previousIndex;
                undoBuffer.tail--;
            }
            // snapshot: text, item states, caret, cursor
            Object[] snapshot;
            if ((snapshot = (Object[]) entry) != null) {
                // Commits any pending prediction before the text is replaced, so it does not apply
                // to the restored text.
                commitCompletion();
                String savedText = (String) snapshot[0];
                resetSelection();
                document.pendingText = savedText;
                hyphenator = new Metrics(document, getAvailableHeight());
                buildCommandList(null);
                notifyRepaint();
                TextDocument doc = document;
                Hashtable savedStates = (Hashtable) snapshot[1];
                Vector paragraphs = doc.getParagraphs();
                int count = paragraphs.size();
                for (int i = 0; i < count; i++) {
                    Paragraph para = (Paragraph) paragraphs.elementAt(i);
                    Hashtable states = savedStates;
                    Paragraph paragraph = para;
                    int itemCount = paragraph.size();
                    // Every component gets the chance to take back its saved state from the
                    // snapshot table.
                    for (int j = 0; j < itemCount; j++) {
                        paragraph.componentAt(j).register(states);
                    }
                }
                Metrics hyphenatorInstance = (Metrics) snapshot[2];
                // The saved caret is attached to the current document and its position is copied
                // into the new caret, so the caret returns to where it was before the edit.
                document.setCursor((DocumentCursor) snapshot[3]);
                hyphenatorInstance.setEditor(document);
                hyphenator.assignPosition(hyphenatorInstance);
                hyphenator.masked = false;
                changeState((byte) 7);
                notifyRepaint();
            }
            handled = true;
        } else if (Localizer.findKey("SEARCH_TEXT") == command) {
            parent.showDialog(new SearchDialog(parent, this));
            handled = true;
        } else if (Localizer.findKey("SEARCH_NEXT") == command) {
            // Repeats the recorded search from the caret; when no match is found up to the end of
            // the document, a dialog asks whether to search again, and ConfirmNotFoundHandler
            // handles the answer.
            if (searchIn(searchText, hyphenator.cursor, searchMatchCase, searchWrapAround) == null) {
                MessageDialog.show(parent, Localizer.findKey("WARNING"),
                        Localizer.findKey("NOT_FOUND_START_AGAIN") + " \"" + searchText + "\" "
                                + Localizer.findKey("NOT_FOUND_QUESTION"),
                        "\"" + searchText + "\"",
                        16711680,
                        new SoftKeyItem(Localizer.findKey("YES"), Localizer.findKey("NO"), parent,
                                new ConfirmNotFoundHandler(this)));
            }
            handled = true;
        } else if (symbolTableEnabled && Localizer.findKey("INSERT_SYMBOL") == command) {
            SymbolPicker.show(this);
            handled = true;
        }
        return handled;
    }

    /**
     * Scroll range is the content height minus the widget height, rounded up to a whole number of
     * lines and never negative. For example, content 100, height 50 and line height 16 give 50,
     * which rounds up to 64. Content 30 gives -20 + 16 + 4 = 0.
     */
    public final int getPaddedHeight() {
        int step = font.getLineHeight();
        int contentHeight;
        int offset;
        if ((offset = (contentHeight = getContentHeight() - super.height) % step) != 0) {
            contentHeight = contentHeight + step - offset;
        }
        return Math.max(0, contentHeight);
    }

    /**
     * Stores the scroll position and passes it on to the listener, if there is one.
     */
    public final void valueChanged(int index) {
        position = index;
        if (listener != null) listener.valueChanged(index);
    }

    public final void setVisible(boolean visible) {
        // With a listener present, visibility is handed to it and this widget's own flag and
        // colors are left unchanged.
        if (listener != null) {
            listener.setVisible(visible);
            return;
        }
        super.setVisible(visible);
        updateColors();
    }

    /**
     * Handles a character typed directly rather than through multi-tap. It is subject to the
     * length limit and to auto-capitalisation while text mode is on.
     */
    protected final void typeChar(char value) {
        if (canAcceptInput(value)) {
            char current = value;
            if (inputHandler.isTextEnabled() && shouldAutoCapitalize()) current = Character.toUpperCase(value);
            PredictiveEditor prediction;
            // Enter while a prediction is shown or selected accepts the prediction instead of
            // inserting a newline.
            if (isCompletionActive() && current == '\n'
                    && ((prediction = predictiveEditor).completion != null || prediction.selectedIndex != -1)) {
                predictiveEditor.commitSelection();
                return;
            }
            insertKey(current, -1, true, false);
        }
    }

    /**
     * Deletes the selection when there is one, otherwise the character at the caret, then commits
     * any pending prediction.
     */
    protected final void deleteBackward() {
        changeState((byte) 7);
        if (selectionAnchor == null) {
            document.deleteAtCursor(hyphenator);
        } else {
            cutSelection();
        }
        commitCompletion();
        notifyRepaint();
    }

    /**
     * Searches from the caret. Because a found match leaves the caret at its end, the next search
     * continues after the previous match.
     */
    protected final DocumentCursor searchForward(String text, boolean matchCase, boolean wholeWord) {
        return searchIn(text, hyphenator.cursor, matchCase, wholeWord);
    }

    /**
     * Searches from the first paragraph, item and character, whatever the caret position.
     */
    protected final DocumentCursor searchFromStart(String text, boolean matchCase, boolean wholeWord) {
        return searchIn(text, new DocumentCursor(document, 0, 0, 0), matchCase, wholeWord);
    }

    /**
     * Finds the next occurrence of value at or after startCursor and selects it. The parameters
     * are recorded first for SEARCH_NEXT; the last flag is stored in searchWrapAround and passed
     * to each component's indexOf. Only the first paragraph starts at the cursor's item and
     * character offset; later paragraphs start at 0, 0. The search stops at the end of the
     * document and returns null there.
     */
    private DocumentCursor searchIn(String value, DocumentCursor startCursor, boolean matchCase, boolean wholeWord) {
        searchText = value;
        searchMatchCase = matchCase;
        this.searchWrapAround = wholeWord;
        TextDocument doc = document;
        DocumentCursor startPosition = startCursor;
        DocumentCursor found = null;
        int paragraphIndex = startPosition.paragraphIndex;
        Vector paragraphs;
        int paragraphCount = (paragraphs = doc.getParagraphs()).size();
        while (paragraphIndex < paragraphCount && found == null) {
            Paragraph paragraph = (Paragraph) paragraphs.elementAt(paragraphIndex);
            DocumentCursor match = null;
            int charOffset = startPosition.charOffset;
            int matchOffset = -1;
            int itemIndex = startPosition.itemIndex;
            int itemCount = paragraph.size();
            // scan the items of this paragraph, continuing from the start of each following item
            while (itemIndex < itemCount && matchOffset == -1) {
                if ((matchOffset = paragraph.componentAt(itemIndex).indexOf(value, charOffset,
                        matchCase, wholeWord)) == -1) {
                    itemIndex++;
                    charOffset = 0;
                }
            }
            if (matchOffset != -1) {
                match = new DocumentCursor(paragraph.document, paragraphIndex, itemIndex, matchOffset);
            }
            found = match;
            if (match == null) {
                paragraphIndex++;
                startPosition = new DocumentCursor(doc, paragraphIndex, 0, 0);
            }
        }
        // The anchor goes at the start of the match and the caret moves right once per character;
        // for example, "cat" found at offset 4 selects offsets 4 to 7.
        if (found != null) {
            document.setCursor(found);
            hyphenator.setCursor(found);
            selectionAnchor = new DocumentCursor(found);
            int limit = value.length();
            for (int i = 0; i < limit; i++) {
                hyphenator.moveRight();
            }
            searchSelected = true;
            // State 8 shows SEARCH_NEXT on the right soft key.
            changeState((byte) 8);
            notifyRepaint();
        }
        return found;
    }

    /**
     * Clears the caret paragraph's cachedIndex and updates its pager; nothing happens when the
     * caret has no paragraph. handleKey calls this before every arrow movement.
     */
    protected final void deleteCurrentItem() {
        Metrics caret;
        Paragraph paragraph;
        if ((paragraph = (caret = hyphenator).getParagraph()) != null) {
            DocumentCursor itemCursor = caret.getCursor();
            Paragraph containingParagraph = paragraph;
            itemCursor.getParagraph().cachedIndex = -1;
            containingParagraph.updatePager();
        }
    }

    protected final void setSkipBackground(boolean value) {
        skipBackground = value;
    }

    /**
     * True when the caret is at paragraph 0, item 0, character 0.
     */
    protected final boolean isCaretAtStart() {
        return new DocumentCursor(document, 0, 0, 0).isSamePosition(hyphenator.getCursor());
    }

    /**
     * Any sprite style counts, whether tab or toolbar.
     */
    protected final boolean hasScrollBar() {
        return (fontStyle != 0);
    }

    protected final void onSearchNext() {
        changeState((byte) 8);
    }

    /**
     * Inserts a single character at the caret through the document, uppercasing it in input mode
     * 1; insertKey uses this when not in the qwerty layout.
     */
    protected void insertChar(char value) {
        if (inputHandler.getMode() == 1) value = Character.toUpperCase(value);
        final char inserted = value;
        document.insertText(String.valueOf(inserted), hyphenator, true);
    }

    /**
     * Replaces the charsToRemove characters before the caret with newInput, with matching case. In
     * upper mode the whole replacement is uppercased; otherwise its first letter is capitalised
     * when the text before the caret starts with a capital. For example, "hello" after "He"
     * becomes "Hello".
     */
    protected final void replaceBefore(String newInput, int charsToRemove) {
        String replacement = newInput;
        if (inputHandler.isUpperMode()) replacement = replacement.toUpperCase();
        else {
            String observed = TextDocument.textBeforeCaret(hyphenator);
            if (observed.length() > 0 && Character.isUpperCase(observed.charAt(0))) {
                StringBuffer adapted = new StringBuffer(replacement);
                adapted.setCharAt(0, Character.toUpperCase(adapted.charAt(0)));
                replacement = adapted.toString();
            }
        }
        final TextDocument document = this.document;
        final Metrics hightextor = hyphenator;
        int charOffset = charsToRemove;
        // The undo snapshot is taken before the range is deleted, so one UNDO restores the text
        // that was replaced.
        document.pushUndo();
        DocumentCursor endCursor = new DocumentCursor(hightextor.getCursor());
        DocumentCursor startCursor;
        (startCursor = new DocumentCursor(endCursor)).moveChars(charOffset);
        document.deleteRange(startCursor, endCursor);
        // The caret is moved to the start of the deleted range before inserting, so the
        // replacement goes exactly where the old text was.
        hightextor.setCursor(startCursor);
        this.document.insertText(replacement, hyphenator, false);
    }

    /**
     * Subclasses can override this; by default it commits any pending prediction.
     */
    protected void flushTyping() {
        commitCompletion();
    }

    protected final void resetKeyState() {
        inputHandler.commitPending();
    }

    /**
     * With a selection active, UP stays in the editor instead of moving focus to the previous
     * item; moveDown below does the same for the next item.
     */
    protected void moveUp() {
        if (selectionAnchor == null) parent.focusPrevItem();
    }

    protected void moveDown() {
        if (selectionAnchor == null) parent.focusNextItem();
    }

    /**
     * Decides whether the next character is capitalised. It starts as true for an empty document
     * or a caret at the start. When the caret has a paragraph, the component's getOffset at the
     * caret decides instead. A result of -1 asks the earlier items of the paragraph, each at its
     * end, and if none decides the value defaults to 1. Only 1 means capitalise.
     */
    protected final boolean shouldAutoCapitalize() {
        final TextDocument document = this.document;
        Metrics hightextor = hyphenator;
        TextDocument doc = document;
        boolean rc = false;
        if (doc.isEmpty() || hightextor.isAtStart()) {
            rc = true;
        }
        Paragraph para;
        if ((para = hightextor.getParagraph()) != null) {
            DocumentCursor docCursor = hightextor.getCursor();
            Paragraph paragraph = para;
            DocumentCursor cursor = docCursor;
            int adjust = cursor.getComponent().getOffset(cursor.charOffset);
            if (adjust == -1) {
                // look back through the earlier items of the paragraph
                Component elem;
                for (int startOffset = cursor.itemIndex - 1; startOffset >= 0 && adjust == -1; startOffset--) {
                    elem = paragraph.componentAt(startOffset);
                    adjust = elem.getOffset(elem.getLength());
                }
                if (adjust == -1) {
                    adjust = 1;
                }
            }
            rc = (adjust == 1);
        }
        return rc;
    }

    /**
     * Only a visible editor reacts; mode 5 turns highlighting, and with it predictions, off, and
     * the mode name is shown as status.
     */
    protected final void setInputMode(int newMode) {
        if (visible) {
            highlightEnabled = newMode != 5;
            parent.showStatus(inputHandler.getModeNames()[newMode]);
        }
    }

    /**
     * Computes the text layout width: the widget width minus 6 without a sprite, or 94% of the
     * sprite width with one, minus verticalOffset. For example, a 200-pixel sprite and offset 8
     * give 188 - 8 = 180.
     */
    protected final short getAvailableHeight() {
        Sprite font = getCurrentFont();
        short width = (font == null) ? (short) (super.width - 6) : ((short) (font.getWidth() * 94 / 100));
        return (short) (width - verticalOffset);
    }

    /**
     * Returns null for style 0; otherwise the sprite from IconCache, in the variant chosen by the
     * visible flag.
     */
    protected final Sprite getCurrentFont() {
        Sprite font = null;
        if (fontStyle != 0) {
            if (fontStyle == 1) {
                font = IconCache.getInstance().getTabIcon(visible);
            } else {
                font = IconCache.getInstance().getToolbarBar(visible);
            }
        }
        return font;
    }

    /**
     * Draws the background, then the document shifted by the padding. The nested finally blocks
     * undo both translations even when painting throws. Exceptions are printed and not passed on,
     * so one failed frame does not break the caller.
     */
    protected final void paint(GraphicsContext gc) {
        try {
            gc.translate(x, y);
            if (!skipBackground) {
                Sprite font = getCurrentFont();
                if (font != null) {
                    short drawX = 0;
                    short drawY = 0;
                    // The sprite is centred vertically; for example, height 30 and sprite height
                    // 20 give an offset of 5.
                    drawY = (short) (drawY + ((height - font.getHeight2()) >> 1));
                    font.draw(gc, drawX, drawY);
                } else {
                    // The painted width adds verticalOffset back, because the widget draws across
                    // its full width even though text is laid out narrower.
                    short clipWidth = (short) (width + verticalOffset);
                    if (drawBorder) {
                        gc.setColor(borderColor);
                        if (roundedCorners) gc.fillRoundRect(0, 0, clipWidth, height, 10, 10);
                        else gc.fillRect(0, 0, clipWidth, height);
                    }
                    // The background is inset by 1 pixel, so the border fill drawn beneath it
                    // shows as a 1-pixel frame.
                    gc.setColor(backgroundColor);
                    if (roundedCorners) gc.fillRoundRect(1, 1, clipWidth - 2, height - 2, 10, 10);
                    else gc.fillRect(1, 1, clipWidth - 2, height - 2);
                }
            }
            short x = getLeftPadding();
            short y = getTopPadding();
            DocumentCursor selectionStart = null;
            DocumentCursor selectionEnd = null;
            // The selection ends are ordered so that start comes first in the document, whichever
            // side the anchor is on.
            if (selectionAnchor != null) {
                if (selectionAnchor.isAfter(hyphenator.getCursor())) {
                    selectionStart = hyphenator.getCursor();
                    selectionEnd = selectionAnchor;
                } else {
                    selectionStart = selectionAnchor;
                    selectionEnd = hyphenator.getCursor();
                }
            }
            hyphenator.visible = visible;
            gc.translate(x, y);
            try {
                paintContent(gc, selectionStart, selectionEnd);
            } finally {
                gc.translate(-x, -y);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            gc.translate(-this.x, -this.y);
        }
    }

    /**
     * Subclasses can override this to paint content differently; the graphics context is already
     * shifted by the padding.
     */
    protected void paintContent(GraphicsContext gc, DocumentCursor selectionStart, DocumentCursor selectionEnd) {
        document.paint(gc, hyphenator, selectionStart, selectionEnd, false, fillColor, backgroundColor);
    }

    /**
     * Default 2-pixel insets; subclasses can change them, and the caret's screen position uses
     * getTopPadding.
     */
    protected short getLeftPadding() {
        return 2;
    }

    protected short getTopPadding() {
        return 2;
    }

    protected final boolean handleKeyPressed(int keyValue, int gameAction) {
        lastPressTime = System.currentTimeMillis();
        return handleKey(keyValue, gameAction, false);
    }

    /**
     * Long presses are reported to handleKey as its longPress flag.
     */
    protected final boolean handleKeyRepeated(int keyValue, int gameAction) {
        // A repeat more than 300 ms after the press counts as a long press; lastPressTime is
        // set on every key press.
        if (System.currentTimeMillis() - lastPressTime > 300L) {
            return handleKey(keyValue, gameAction, true);
        }
        return handleKey(keyValue, gameAction, false);
    }

    protected final boolean handleKeyReleased(int keyValue, int gameAction) {
        // FIRE with a negative key code selects the item under the caret at the caret's screen
        // position: its x plus 2 pixels of padding, the widget x and the vertical offset.
        if (keyValue < 0 && gameAction == Canvas.FIRE) {
            Metrics hightextor = hyphenator;
            short caretX = hyphenator.nextX;
            short caretScreen = (short) (caretX + (short) (2 + x + verticalOffset));
            short caretOffset = (short) (hyphenator.lastY + (short) (getTopPadding() + y));
            hightextor.getElement().select(caretScreen, caretOffset);
            return true;
        }
        // Every other release goes to the input handler, and the release always counts as handled.
        inputHandler.onKeyRelease(keyValue);
        return true;
    }

    /**
     * Keys typed this way set presetChar, which makes insertKey clear the paragraph's cachedIndex
     * instead of recording the caret offset.
     */
    protected final void handleKeyTyped(int key, int gameAction) {
        insertKey(key, gameAction, false, true);
    }

    /**
     * Inserts or deletes one character at the caret. A read-only editor ignores it. Value -2
     * deletes the selection or the character at the caret. Any other value first removes a
     * selection, then inserts. The qwerty layout edits the paragraph directly with undo and
     * prediction; other layouts use insertChar.
     */
    protected void insertKey(int value, int gameCode, boolean softkeyInitiated, boolean presetChar) {
        if (!editable) return;
        // U+21B5 (return arrow) is entered as a newline
        if (value == 8629) {
            value = 10;
        }
        changeState((byte) 7);
        if (value == -2) {
            String existing;
            if ((existing = getSelectedText()) != null && existing.length() > 0) deleteSelectedText();
            else document.deleteAtCursor(hyphenator);
        } else {
            String existing;
            if ((existing = getSelectedText()) != null && existing.length() > 0) deleteSelectedText();
            hyphenator.masked = false;
            if (qwertyLayout) {
                String insertion = null;
                if (isCompletionActive()) {
                    // The suggestion is computed from the text before the caret plus the new
                    // character, before the document changes.
                    insertion = predictiveEditor.computeCompletion(new StringBuffer()
                            .append(TextDocument.textBeforeCaret(hyphenator)).append((char) value).toString());
                }
                TextDocument doc = document;
                String insertedText = String.valueOf((char) value);
                Metrics hightextor = hyphenator;
                boolean manualEdit = presetChar;
                // The revision is advanced and an undo snapshot pushed before the change, so UNDO
                // returns to the text before this keystroke.
                doc.nextRevision();
                doc.pushUndo();
                boolean updated = false;
                Paragraph activeParagraph = hightextor.getParagraph();
                Vector paragraphList = doc.getParagraphs();
                // A newline splits the caret's paragraph at the caret, and the split-off part goes
                // into the paragraph list right after index getItemIndex().
                if (insertedText.length() == 1 && insertedText.charAt(0) == '\n') {
                    Paragraph newParagraph = activeParagraph.split(hightextor.getCursor());
                    int nextIndex = hightextor.getItemIndex() + 1;
                    paragraphList.insertElementAt(newParagraph, nextIndex);
                    hightextor.moveLeftBy(nextIndex);
                } else {
                    // A caret with no paragraph gets a new empty paragraph appended to the
                    // document, so the insertion always has a target.
                    if (activeParagraph == null) {
                        activeParagraph = new Paragraph(doc, "", doc.font,
                                doc.width, doc.viewHeight, doc.backgroundRetry, doc.store, doc.wordWrap);
                        paragraphList.addElement(activeParagraph);
                    }
                    DocumentCursor insertionPoint = hightextor.getCursor();
                    activeParagraph.cachedIndex = manualEdit ? -1 : insertionPoint.charOffset;
                    // The suggestion is not put into the text; only the typed glyph is.
                    insertionPoint.getComponent().insert(insertedText, insertionPoint.charOffset);
                    updated = insertion != null;
                    activeParagraph.updatePager();
                    hightextor.moveRightBy(insertedText.length());
                }
                doc.recordEdit(hightextor);
                // The document measures where the suggestion should appear, and the predictive
                // editor is moved there; without a suggestion nothing is measured.
                short[] position = updated ? doc.measure(hightextor, insertion) : null;
                if (position != null && isCompletionActive()) {
                    predictiveEditor.setPosition(position[0], position[1]);
                }
            } else {
                insertChar((char) value);
            }
        }
        notifyRepaint();
    }

    /**
     * Only the width is applied; the height argument is not used here.
     */
    protected void setSize(short width, short height) {
        setWidth(width);
    }

    protected final void setScrollPosition(int position) {
        super.setPosition(position);
        // After the position changes, the document scrolls to whatever lies at the top-left corner
        // of the new view.
        document.scrollTo(document.hitTest((short) 0, (short) 0, this.position));
    }

    /**
     * The third consecutive UP offers PAGE_UP (request 2), the third DOWN offers PAGE_DOWN
     * (request 1), and anything else asks for the normal menu (request 5).
     */
    protected void resetMenu() {
        if (backStepCount > 2) {
            changeState((byte) 2);
            return;
        }
        if (forwardStepCount > 2) {
            changeState((byte) 1);
            return;
        }
        changeState((byte) 5);
    }

    /**
     * Sets the default configuration and builds the editor. Colors are set before the first
     * updateColors, and the input handler exists before loadText builds the first document and
     * command list.
     */
    protected void initialize(String text, boolean editable) {
        scrollStep = Midlet.getConfigurationPropertyInt("scrollDirection");
        // A configured step of -1, 0 or 1 is replaced with 10, so drag scrolling always moves.
        if (Math.abs(scrollStep) <= 1) scrollStep = 10;
        this.editable = editable;
        borderColor = 0;
        fillColor = 0;
        normalColor = 6449784;
        focusedColor = 16777215;
        unfocusedColor = 16777215;
        readonlyColor = 16777215;
        drawBorder = true;
        updateColors();
        setFont(Fonts.getDefaultFont());
        if (qwertyLayout) {
            inputHandler = new MultiTapInput(this);
        } else {
            inputHandler = new MailPoller(this);
        }
        loadText(text);
        FrameTimer.get(refreshInterval, this);
        skipBackground = false;
    }

    /**
     * Accepts the current prediction, if predictions are active, so it is not lost when the text
     * changes.
     */
    private void commitCompletion() {
        if (isCompletionActive()) {
            predictiveEditor.commitSelection();
        }
    }

    /**
     * Prepares a character from the non-qwerty path, uppercased in input mode 1. It advances the
     * revision and makes sure the caret has a paragraph. When a suggestion exists, it returns
     * where the typed character plus the suggestion would be drawn; otherwise it returns null.
     */
    private short[] insertCharWithCompletion(char source, String suggestion) {
        char value = source;
        if (inputHandler.getMode() == 1) value = Character.toUpperCase(source);
        TextDocument doc = document;
        Metrics hightextor = hyphenator;
        doc.nextRevision();
        String insertedText = String.valueOf(value);
        boolean modified;
        Paragraph para;
        if ((para = hightextor.getParagraph()) == null) {
            para = new Paragraph(doc, "", doc.font,
                    doc.width, doc.viewHeight, doc.backgroundRetry,
                    doc.store, doc.wordWrap);
            doc.getParagraphs().addElement(para);
        }
        DocumentCursor hitCursor = hightextor.getCursor();
        // Records the caret offset in the paragraph's cachedIndex before the pager is updated.
        para.cachedIndex = hitCursor.charOffset;
        // The pending character is shown by the multi-tap preview and enters the text when the
        // input handler commits it (handleKeyTyped); here only the prediction is placed.
        modified = suggestion != null;
        para.updatePager();
        if (modified) {
            return doc.measure(hightextor, StringUtils.concat(insertedText, suggestion));
        }
        return null;
    }

    /**
     * Picks the fill and background colors from editable and the visible flag. When visible is
     * true, both cases use fill 0 and the unfocusedColor background. When it is false, an editable
     * editor uses focusedColor, and a read-only one uses normalColor as fill and readonlyColor as
     * background.
     */
    private void updateColors() {
        if (editable) {
            if (visible) {
                fillColor = 0;
                backgroundColor = unfocusedColor;
            } else {
                fillColor = 0;
                backgroundColor = focusedColor;
            }
        } else {
            if (visible) {
                fillColor = 0;
                backgroundColor = unfocusedColor;
            } else {
                fillColor = normalColor;
                backgroundColor = readonlyColor;
            }
        }
    }

    /**
     * Returns the text between the anchor and the caret in document order, or "" when there is no
     * anchor or both sit at the same position.
     */
    private String getSelectedText() {
        DocumentCursor currentCursor = hyphenator.getCursor();
        if (selectionAnchor == null || currentCursor == null) return "";
        String selectionResult;
        if (selectionAnchor.isBefore(currentCursor)) {
            selectionResult = document.textBetween(selectionAnchor, currentCursor);
        } else if (currentCursor.isBefore(selectionAnchor)) {
            selectionResult = document.textBetween(currentCursor, selectionAnchor);
        } else {
            selectionResult = "";
        }
        return selectionResult;
    }

    /**
     * Callers check that the selection is not empty first, because the anchor is used without a
     * null check. When the anchor comes first, the caret moves to it before deleting, so the caret
     * stays on valid text.
     */
    private void deleteSelectedText() {
        DocumentCursor currentCursor = hyphenator.getCursor();
        if (selectionAnchor.isBefore(currentCursor)) {
            hyphenator.setCursor(selectionAnchor);
            document.deleteRange(selectionAnchor, currentCursor);
        } else {
            document.deleteRange(currentCursor, selectionAnchor);
        }
        resetSelection();
    }

    private boolean isCompletionActive() {
        if (highlightEnabled && predictiveEditor != null && wordPredictor != null) {
            return true;
        }
        return false;
    }

    /**
     * Shared key handler for press and repeat. Codes equal to ScreenManager.keyLeft or keyRight
     * return false at once. Negative direction keys move the caret and update the step counters.
     * Other keys reach the input handler when the editor is editable and the length limit allows.
     */
    private boolean handleKey(int keyValue, int gameAction, boolean longPress) {
        if (keyValue != ScreenManager.keyLeft && keyValue != ScreenManager.keyRight) {
            // A search selection on an empty document is dropped, because it has nothing left to
            // refer to.
            if (searchSelected && document.isEmpty()) {
                selectionAnchor = null;
                changeState((byte) 5);
                searchSelected = false;
            }
            if (keyValue < 0 && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT ||
                    gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
                if (searchSelected) {
                    selectionAnchor = null;
                    changeState((byte) 5);
                    searchSelected = false;
                }
                // A pending multi-tap character is committed before the caret moves, so it lands
                // at the old position.
                resetKeyState();
                boolean moved = false;
                deleteCurrentItem();
                switch (gameAction) {
                    case Canvas.UP:
                        hyphenator.moveUp();
                        backStepCount++;
                        forwardStepCount = 0;
                        moved = true;
                        break;
                    case Canvas.LEFT:
                        hyphenator.moveLeft();
                        forwardStepCount = 0;
                        backStepCount = 0;
                        moved = true;
                        break;
                    case Canvas.RIGHT:
                        hyphenator.moveRight();
                        forwardStepCount = 0;
                        backStepCount = 0;
                        moved = true;
                        break;
                    case Canvas.DOWN:
                        hyphenator.moveDown();
                        forwardStepCount++;
                        backStepCount = 0;
                        moved = true;
                        break;
                    default:
                        break;
                }
                resetMenu();
                if (moved) {
                    notifyRepaint();
                    return true;
                }
            } else {
                // Any non-arrow key breaks a run of UP or DOWN presses, and a page menu returns to
                // the normal state.
                forwardStepCount = 0;
                backStepCount = 0;
                if (editState == 5 || editState == 4) {
                    changeState((byte) 5);
                }
            }
            // FIRE is always consumed here; handleKeyReleased handles its action.
            if (keyValue < 0 && gameAction == Canvas.FIRE) return true;
            if (!editable) {
                AlertType.WARNING.playSound(ScreenManager.getDisplay());
                return true;
            }
            if (keyValue < 0 && keyValue != ScreenManager.keyDelete
                    && (Canvas.RIGHT == gameAction || Canvas.LEFT == gameAction
                    || Canvas.DOWN == gameAction || Canvas.UP == gameAction
                    || Canvas.FIRE == gameAction)) {
                return false;
            }
            if (!canAcceptInput(keyValue)) return true;
            // The input handler returns the character the key produced, or -1 when the key only
            // changed its internal state.
            pendingChar = inputHandler.onKeyPress(keyValue, gameAction, longPress);
            if (pendingChar != -1) {
                // In state 6 a selection is active, so the new character replaces it.
                if (editState == 6) {
                    changeState((byte) 7);
                    cutSelection();
                    changeState((byte) 5);
                }
                if (!qwertyLayout) {
                    // Outside the qwerty layout the caret is masked while a multi-tap character is
                    // pending, and only the prediction is placed.
                    hyphenator.masked = true;
                    String suggestion = null;
                    if (isCompletionActive()) {
                        suggestion = predictiveEditor.computeCompletion(new StringBuffer()
                                .append(TextDocument.textBeforeCaret(hyphenator)).append((char) pendingChar).toString());
                    }
                    short[] position = insertCharWithCompletion((char) pendingChar, suggestion);
                    if (isCompletionActive() && position != null) {
                        predictiveEditor.setPosition(position[0], position[1]);
                    }
                }
                notifyRepaint();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false and plays a warning sound when the input would exceed maxChars; the delete key
     * never adds a character.
     */
    private boolean canAcceptInput(int keyCode) {
        if (maxChars != -1) {
            String current;
            if ((current = getSelectedText()) != null && current.length() > 0) {
                TextDocument doc = document;
                int total = 0;
                Vector paras = doc.getParagraphs();
                int count = paras.size();
                for (int i = 0; i < count; i++) {
                    total += ((Paragraph) paras.elementAt(i)).offsetOf((Component) null);
                }
                // With a selection the input replaces it, so the check is total length minus
                // selected length plus the new character: maxChars 100, total 105 and 3 selected
                // gives 103 and is refused.
                if (total - current.length() + (keyCode != ScreenManager.keyDelete ? 1 : 0) > maxChars) {
                    AlertType.WARNING.playSound(ScreenManager.getDisplay());
                    return false;
                }
            } else if (keyCode != ScreenManager.keyDelete && documentText().length() + 1 > maxChars) {
                AlertType.WARNING.playSound(ScreenManager.getDisplay());
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the soft-key menu state machine. Without soft keys, request 0 records state 6 and
     * anything else resets to 0. Request 8 shows SEARCH_NEXT, and request 7 rebuilds the commands
     * before the transition table runs. From state 0, requests 0, 1 and 2 lead to COPY, PAGE_DOWN
     * and PAGE_UP. From state 6, requests 3 and 4 lead to PASTE when editable; otherwise the menu
     * shows COPY when a selection remains.
     */
    protected final void changeState(byte nextState) {
        if (parent == null) return;
        SoftKeyItem softKeys;
        if ((softKeys = parent.softKeys) == null) {
            if (nextState == 0) {
                editState = 6;
                return;
            }
            resetCommands();
            return;
        }
        if (nextState == 8) {
            changeState((byte) 8, "SEARCH_NEXT");
            return;
        }
        if (nextState == 7) {
            clearCommands(null);
            buildCommandList(softKeys.titleText);
        }
        if (editState == 0) {
            if (nextState == 0) changeState((byte) 6, "COPY");
            else if (nextState == 1) changeState((byte) 5, "PAGE_DOWN");
            else if (nextState == 2) changeState((byte) 4, "PAGE_UP");
        } else if (editState == 6) {
            if (nextState != 3 && nextState != 4) {
                if (selectionAnchor != null) changeState((byte) 6, "COPY");
                else resetCommands();
            } else if (editable) {
                changeState((byte) 1, "PASTE");
            } else {
                resetCommands();
            }
        } else if (editState == 5 || editState == 4) {
            if (nextState == 1) changeState((byte) 5, "PAGE_DOWN");
            else if (nextState == 2) changeState((byte) 4, "PAGE_UP");
            else if (nextState == 0) changeState((byte) 6, "COPY");
            else resetCommands();
        } else if (editState == 1) {
            if (nextState == 6) {
                resetCommands();
            } else if (nextState == 0) changeState((byte) 6, "COPY");
        } else if (editState == 8) {
            resetCommands();
        }
    }

    /**
     * Returns to state 0 and rebuilds the normal command list under the current title.
     */
    private void resetCommands() {
        editState = 0;
        if (commandsEnabled && parent.softKeys != null) {
            clearCommands("");
            buildCommandList(parent.softKeys.titleText);
        }
    }

    /**
     * Records the new state and uses the localized title both as the title kept during clearing
     * and as the basis of the rebuilt list.
     */
    private void changeState(byte nextState, String title) {
        editState = nextState;
        if (commandsEnabled) {
            String translatedTitle = Localizer.findKey(title);
            clearCommands(translatedTitle);
            buildCommandList(translatedTitle);
        }
    }

    /**
     * Adds the editor's commands to the left soft-key list. COPY and CUT appear only with a
     * selection, PASTE only when editable and the clipboard holds a value, and UNDO only when undo
     * history exists. Nothing happens when commands are disabled or there is no parent or soft
     * keys.
     */
    protected final void buildCommandList(String titleText) {
        if (!commandsEnabled) return;
        if (parent == null) return;
        if (parent.softKeys == null) return;
        if (Localizer.findKey("SEARCH_NEXT").equals(titleText)) selectCommand(titleText);
        Vector allCommands;
        if ((allCommands = parent.softKeys.getLeftItems()) != null) {
            addCommand(allCommands, "BEGIN_SELECTION");
            if (selectionAnchor != null) addCommand(allCommands, "COPY");
            if (editable && selectionAnchor != null) addCommand(allCommands, "CUT");
            if (editable && SharedStringHolder.getInstance().getValue() != null) {
                addCommand(allCommands, "PASTE");
            }
            if (document.undoHistory.tail != 0) {
                addCommand(allCommands, "UNDO");
            }
            addCommand(allCommands, "SEARCH_TEXT");
            if (symbolTableEnabled) {
                addCommand(allCommands, "INSERT_SYMBOL");
            }
            // BACK is added when the right soft key shows SEARCH_NEXT, so search mode can be left.
            if (Localizer.findKey("SEARCH_NEXT").equals(parent.softKeys.rightLabel)) {
                addCommand(allCommands, "BACK");
            }
            parent.softKeys.setLeftItems(allCommands);
        }
    }

    /**
     * Skips commands already in the list, which is compared with equals, so repeated rebuilds do
     * not add duplicates.
     */
    private static void addCommand(Vector commandList, String command) {
        if (!commandList.contains(command)) commandList.addElement(command);
    }

    private void selectCommand(String titleText) {
        SoftKeyItem softKeys;
        if ((softKeys = parent.softKeys) != null) softKeys.setRightLabel(titleText);
    }

    /**
     * Removes every command the editor may have added. The soft keys' current title is also
     * removed when a different title is being kept, so the old label does not remain in the list.
     */
    private void clearCommands(String keepTitle) {
        if (!commandsEnabled) return;
        SoftKeyItem softKeys;
        if ((softKeys = parent.softKeys) == null) return;
        Vector allCommands;
        if ((allCommands = softKeys.getLeftItems()) != null) {
            allCommands.removeElement("BEGIN_SELECTION");
            allCommands.removeElement("COPY");
            allCommands.removeElement("CUT");
            allCommands.removeElement("PASTE");
            allCommands.removeElement("UNDO");
            allCommands.removeElement("PAGE_UP");
            if (symbolTableEnabled) {
                allCommands.removeElement("INSERT_SYMBOL");
            }
            allCommands.removeElement("PAGE_DOWN");
            allCommands.removeElement("SEARCH_TEXT");
            String localizedCurrent;
            if (keepTitle != null && parent.softKeys.titleText != null
                    && !keepTitle.equals(parent.softKeys.titleText)
                    && (localizedCurrent = Localizer.findKey(parent.softKeys.titleText)) != null) {
                allCommands.removeElement(localizedCurrent);
            }
            parent.softKeys.setLeftItems(allCommands);
        }
    }

    /**
     * Package-level accessors for the parameters that searchIn last recorded; the two below do the
     * same for the case and last search flags.
     */
    static String getSearchText(TextEditor te) {
        return te.searchText;
    }

    static boolean isSearchMatchCase(TextEditor te) {
        return te.searchMatchCase;
    }

    static boolean isSearchWrapAround(TextEditor te) {
        return te.searchWrapAround;
    }
}
