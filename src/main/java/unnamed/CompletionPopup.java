/*
 * Shows word completions for a TextEditor in a box near the cursor. update asks the WordSuggester
 * for matches on the lowercased input, keeps the rows that fit, sets an anchor from the editor
 * cursor and adds the popup to the editor's screen; with no matches it clears its list and passes
 * itself to setDialog. Each paint recomputes size and position from the anchor, then drawItems
 * renders the rows. Key events first go to list navigation, and anything it does not take is
 * forwarded to the editor.
 */
package unnamed;

import java.util.Vector;

final class CompletionPopup extends PopupBase {
    private Vector suggestions;
    /**
     * Index into suggestions of the highlighted row; -1 means no row is highlighted.
     */
    private byte selectedIndex;
    WordSuggester suggester;
    /**
     * Top-left corner of each drawn row, rebuilt on every paint.
     */
    private short[][] itemBounds;
    private String prefix;
    /**
     * Rest of the first suggestion beyond the typed prefix, used only when visibleAbove is false;
     * null when nothing is pending.
     */
    private String suffix;
    private TextEditor editor;
    /**
     * Screen position derived from the editor cursor; paintContent draws nothing while either
     * coordinate is still -1.
     */
    private short anchorX = -1;
    private short anchorY = -1;
    private boolean visibleAbove;
    
    public CompletionPopup(TextEditor editor, WordSuggester suggester, boolean visibleAbove) {
        super((short) 140, (short) 95, false);
        setRenderer(FontRegistry.getRegularSmallFont());
        this.editor = editor;
        this.suggester = suggester;
        this.visibleAbove = visibleAbove;
    }
    
    public final void update(String input) {
        Vector items = this.suggester.suggest(input.toLowerCase());
        if (items != null && items.size() > 0) {
            this.prefix = input;
            this.screen = this.editor.screen;
            // With visibleAbove the list starts highlighted at row 0 and shows every suggestion;
            // otherwise nothing is highlighted, the first suggestion is held as suffix and the
            // list starts from the second.
            if (this.visibleAbove) {
                this.selectedIndex = 0;
                this.suggestions = visibleItems(items, 0);
                this.suffix = null;
            } else {
                this.selectedIndex = -1;
                this.suggestions = visibleItems(items, 1);
                String first = (String) items.firstElement();
                // For input "he" and first suggestion "hello" the suffix is "llo"; a first
                // suggestion no longer than the input gives an empty suffix.
                if (first.length() > input.length()) {
                    this.suffix = first.substring(input.length());
                } else {
                    this.suffix = "";
                }
            }
            Cursor cursor = this.editor.positionFor(this.suffix);
            this.anchorX = (short) (cursor.getX() + this.editor.x);
            this.anchorY = (short) (cursor.getScreenY() + this.editor.y);
            // With an empty suffix the anchor moves past the last typed character, so the input
            // must be non-empty here.
            if ("".equals(this.suffix)) {
                this.anchorX += this.renderer.width(input.charAt(input.length() - 1));
            }
            // The isTopmost check stops the popup from being added to the screen again while it is
            // already on top.
            if (!isTopmost()) {
                this.editor.screen.addPopup(this, false);
            }
        } else {
            this.suffix = null;
            this.suggestions = null;
            this.editor.screen.setDialog(this);
        }
    }
    
    /**
     * The editor's pending suggestion is cleared only while a suffix is still set, then the list
     * is dropped before the base class runs.
     */
    public final void onShow() {
        if (this.suffix != null) {
            this.editor.clearSuggestion();
            this.suffix = null;
        }
        this.suggestions = null;
        super.onShow();
    }
    
    protected final void paintContent(OffsetGraphics g) {
        try {
            if (this.anchorX != -1 && this.anchorY != -1 && this.suggestions != null && this.suggestions.size() > 0) {
                short maxWidth = 0;
                byte count = (byte) this.suggestions.size();
                for (byte i = 0; i < count; i++) {
                    String item = (String) this.suggestions.elementAt(i);
                    short w;
                    if ((w = (short) ((TextRenderer) this.renderer).width(item)) > maxWidth) {
                        maxWidth = w;
                    }
                }
                // Ten extra pixels leave 5 on each side, matching the x + 5 text offset in
                // drawItems.
                this.width = (short) (maxWidth + 10);
                this.height = (short) (this.suggestions.size() * getItemHeight());
                if (this.visibleAbove) {
                    // Lines the box's left edge up with the start of the typed prefix, puts it one
                    // text line below the anchor and pulls it back left if it would pass the
                    // screen's right edge.
                    this.x = (short) (this.anchorX - ((TextRenderer) this.renderer).width(this.prefix));
                    this.y = (short) (this.anchorY + ((TextRenderer) this.renderer).getHeight());
                    if (this.x + this.width > 0 + this.screen.width) {
                        this.x = (short) (this.screen.width - this.width);
                    }
                } else {
                    short editorHeight;
                    short height = getItemHeight();
                    short editorWidth;
                    // editorHeight holds the top of the usable area and editorWidth its height, so
                    // their sum is the bottom limit used below.
                    if (this.editor instanceof TextEditorScreen) {
                        ScreenManager2 screen = this.editor.screen;
                        editorWidth = screen.viewportHeight;
                        editorHeight = screen.pageStart;
                    } else {
                        editorWidth = this.editor.height;
                        editorHeight = this.editor.y;
                    }
                    this.y = -1;
                    // The box first goes 4 pixels right of the anchor; if that passes the editor's
                    // right edge it moves left of the whole word, and if that goes below x 0 it
                    // starts at the word and goes under the line, or above it when the bottom
                    // limit would be passed.
                    this.x = (short) (this.anchorX + 4);
                    if (this.x + this.width > this.editor.x + this.editor.width) {
                        this.x = (short) (this.anchorX - this.width - ((TextRenderer) this.renderer).width(new StringBuffer().append(this.prefix).append(this.suffix).toString()));
                        if (this.x < 0) {
                            this.x = (short) (this.anchorX - ((TextRenderer) this.renderer).width(new StringBuffer().append(this.prefix).append(this.suffix).toString()));
                            if (this.anchorY + this.height + height <= editorHeight + editorWidth) {
                                this.y = (short) (this.anchorY + height);
                            } else {
                                this.y = (short) (this.anchorY - this.height);
                            }
                        }
                    }
                    // Otherwise the box sits beside the anchor, shifted up so its middle row is
                    // near the anchor line: 5 rows give start index 2, 4 rows give 1 and 1 row
                    // gives 0; with row height 13 and anchorY 100, index 2 puts y at 102 − 26 =
                    // 76.
                    if (this.y == -1) {
                        int size;
                        int done = (size = this.suggestions.size()) >> 1;
                        int startIndex;
                        if (size % 2 == 0) {
                            if (done > 0) {
                                startIndex = done - 1;
                            } else {
                                startIndex = 0;
                            }
                        } else {
                            startIndex = done;
                        }
                        short startBottom = (short) (this.anchorY + 2);
                        // While the top would be above the usable area the box moves down a row,
                        // so the index can go negative.
                        while (startBottom - startIndex * height < editorHeight) {
                            startIndex--;
                        }
                        // Then the box moves up a row at a time until its bottom is within the
                        // limit; when both limits can't be met, the bottom one wins.
                        do {
                            this.y = (short) (startBottom - startIndex * height);
                            if (this.y + this.height <= editorHeight + editorWidth) {
                                break;
                            }
                            startIndex++;
                        } while (true);
                    }
                }
                drawItems(g, this.suggestions, this.x, this.y);
            }
        } catch (Exception e) {}
    }
    
    private void drawItems(OffsetGraphics g, Vector items, short x, short y) {
        g.setColor(16777215);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(13727521);
        g.drawRect(x, y, this.width, this.height);
        int count = items.size();
        // Rows are drawn top to bottom, each getItemHeight tall, with the highlighted one filled
        // and outlined behind its text.
        this.itemBounds = new short[count][2];
        short itemHeight = getItemHeight();
        for (byte i = 0; i < count; i++) {
            this.itemBounds[i][0] = x;
            this.itemBounds[i][1] = y;
            if (this.selectedIndex == i) {
                g.setColor(15913094);
                g.fillRect(x, y, this.width, itemHeight);
                g.setColor(13727521);
                g.drawRect(x, y, this.width, itemHeight);
            }
            g.setColor(0);
            ((TextRenderer) this.renderer).drawString(g, (String) items.elementAt(i), x + 5, y + 1);
            y = (short) (y + itemHeight);
        }
    }
    
    /**
     * A handled key, from navigation or from the editor, triggers a repaint.
     */
    protected final boolean onKeyPressed(int key, int gameAction) {
        boolean handled = handleNavigationKey(key, gameAction);
        if (!handled) {
            handled = this.editor.onKeyPressed(key, gameAction);
        }
        if (handled) {
            requestRepaint();
        }
        return handled;
    }
    
    protected final boolean onKeyReleased(int key, int gameAction) {
        boolean handled;
        if (!(handled = handleNavigationKey(key, gameAction))) {
            handled = this.editor.onKeyReleased(key, gameAction);
        }
        if (handled) {
            requestRepaint();
        }
        return handled;
    }
    
    /**
     * Repeats skip list navigation and go straight to the editor.
     */
    protected final boolean onKeyRepeated(int key, int gameAction) {
        return this.editor.onKeyRepeated(key, gameAction);
    }
    
    private short getItemHeight() {
        return (short) (((TextRenderer) this.renderer).getHeight() + 1);
    }
    
    /**
     * Only negative key codes are looked at: action 6 moves down and wraps to the top, 1 moves up
     * and wraps to the bottom (from -1 it goes to the last row), and 8 accepts; any other negative
     * key drops the list and returns false, so the caller passes the key on to the editor.
     */
    private boolean handleNavigationKey(int key, int dialogKey) {
        if (this.suggestions == null) {
            return false;
        }
        boolean handled = false;
        if (key < 0) {
            if (dialogKey == 6) {
                this.selectedIndex++;
                if (this.selectedIndex == this.suggestions.size()) {
                    this.selectedIndex = 0;
                }
                handled = true;
            } else if (dialogKey == 1) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = (byte) (this.suggestions.size() - 1);
                }
                handled = true;
            } else if (dialogKey == 8) {
                // Prefix, suffix and list are copied into locals because the fields are cleared
                // before setDialog runs.
                String prefixCopy = this.prefix;
                String suffixCopy = this.suffix;
                Vector suggestionsCopy = this.suggestions;
                this.suffix = null;
                this.suggestions = null;
                this.editor.screen.setDialog(this);
                String replacement = null;
                // A highlighted row wins; otherwise the inline completion, prefix plus suffix, is
                // used, and with neither set nothing is inserted.
                if (this.selectedIndex != -1) {
                    replacement = (String) suggestionsCopy.elementAt(this.selectedIndex);
                    this.selectedIndex = -1;
                } else if (suffixCopy != null) {
                    replacement = new StringBuffer().append(prefixCopy).append(suffixCopy).toString();
                }
                this.editor.clearPending();
                if (replacement != null) {
                    this.editor.insertSuggestion(replacement, this.prefix.length());
                }
                handled = true;
            } else {
                this.suggestions = null;
                this.editor.screen.setDialog(this);
            }
        }
        return handled;
    }
    
    /**
     * A TextEditorScreen keeps every item, and other editors keep only as many as fit in the
     * editor's height, counted from index 0, so the skipped first item still uses a row: height 60
     * and row height 13 allow 4, and remaining 1 then yields items 1 to 3.
     */
    private Vector visibleItems(Vector items, int remaining) {
        Vector result = new Vector();
        short maxVisible;
        if (this.editor instanceof TextEditorScreen) {
            maxVisible = (short) items.size();
        } else {
            maxVisible = (short) (this.editor.height / getItemHeight());
        }
        int end = Math.min(maxVisible, items.size());
        for (int i = remaining; i < end; i++) {
            result.addElement(items.elementAt(i));
        }
        return result;
    }
}
