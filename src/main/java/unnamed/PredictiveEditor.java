/*
 * Word-completion popup attached to a TextEditor. computeCompletion asks the WordPredictor for
 * words matching the typed text and keeps either a full selectable list (list mode) or an inline
 * completion of the first word plus the remaining suggestions. setPosition records the caret in
 * screen coordinates and shows the dialog on the editor's parent screen, and paint draws the
 * inline text and places the list near the caret. Certain key actions move or commit the
 * selection; any other negative key code closes the popup, and keys the popup does not take go to
 * the editor. commitSelection hands the chosen or completed word to the editor.
 */
package unnamed;

import java.util.Vector;

final class PredictiveEditor extends CenteredDialog {
    private Vector items;
    /**
     * -1 means no row is selected; commitSelection then uses the inline completion.
     */
    byte selectedIndex = -1;
    private WordPredictor predictor;
    private short[][] itemBounds;
    private short[] itemWidths;
    private String typedPrefix;
    String completion;
    private TextEditor editor;
    /**
     * Caret position in screen coordinates. It is -1 until setPosition runs, and paint draws
     * nothing while either value is -1.
     */
    private short caretX = -1;
    private short caretY = -1;
    /**
     * List mode lists every suggestion from index 0 with no inline text. Otherwise the first
     * suggestion goes inline and the list starts at the second.
     */
    private boolean listMode;

    public PredictiveEditor(TextEditor editor, WordPredictor predictor, boolean listMode) {
        super((short)140, (short)95, false);
        this.setFont(Fonts.getDefaultFont());
        this.editor = editor;
        this.predictor = predictor;
        this.listMode = listMode;
    }

    public final String computeCompletion(String text) {
        this.completion = null;

        Vector suggestions;
        // The lookup uses the lowercased text, but typedPrefix keeps the original case and is the
        // text the commit builds on.
        if((suggestions = this.predictor.complete(text.toLowerCase())) != null && suggestions.size() > 0) {
            this.typedPrefix = text;
            this.parent = this.editor.parent;
            if(this.listMode) {
                this.selectedIndex = 0;
                this.items = this.sliceItems(suggestions, 0);
                this.completion = null;
            } else {
                this.selectedIndex = -1;
                this.items = this.sliceItems(suggestions, 1);
                String first;
                // Example: typed "hel" with first suggestion "hello" gives the completion "lo". A
                // first suggestion no longer than the typed text gives none.
                if((first = (String)suggestions.firstElement()).length() > text.length()) {
                    this.completion = first.substring(text.length());
                } else {
                    this.completion = null;
                }
            }
        } else {
            this.completion = null;
            this.items = null;
            // With no suggestions the popup is removed and nothing is left to commit.
            this.removeFromScreen();
        }

        return this.completion;
    }

    public final void setPosition(short x, short y) {
        this.parent = this.editor.parent;
        this.caretX = (short)(x + this.editor.x);
        this.caretY = (short)(y + this.editor.y);
        // An empty completion moves the caret right by the width of the last typed character.
        if("".equals(this.completion)) {
            this.caretX = (short)(this.caretX + this.font.charWidth(this.typedPrefix.charAt(this.typedPrefix.length() - 1)));
        }

        if(!this.canClose()) {
            this.editor.parent.showDialog(this, false);
        }

    }

    public final void commitSelection() {
        // State is cleared and the popup removed before the editor is touched, working from local
        // copies of the list and completion.
        String comp = this.completion;
        Vector items = this.items;
        this.completion = null;
        this.items = null;
        this.removeFromScreen();
        String selected = null;
        // A selected row wins over the inline completion; the inline result is the prefix followed
        // by the completion.
        if(this.selectedIndex != -1) {
            selected = (String)items.elementAt(this.selectedIndex);
            this.selectedIndex = -1;
        } else if(comp != null) {
            selected = (new StringBuffer()).append(this.typedPrefix).append(comp).toString();
        }

        this.editor.resetKeyState();
        if(selected != null) {
            // The chosen word and the typed prefix's length go to the editor, then
            // deleteCurrentItem runs. Nothing changes when no word was chosen.
            this.editor.replaceBefore(selected, this.typedPrefix.length());
            this.editor.deleteCurrentItem();
        }

    }

    public final boolean canClose() {
        // Closable only when the base class allows it and some suggestion rows remain.
        return super.canClose() && this.items != null && this.items.size() > 0;
    }

    protected final void paint(GraphicsContext g) {
        try {
            // The inline completion ends at the measured position, right after the typed text,
            // on the colour of a picked row.
            if(this.caretX != -1 && this.caretY != -1 && this.completion != null) {
                TextFont editorFont = this.editor.font;
                int inlineWidth = editorFont.stringWidth(this.completion);
                // Example: caretX 50 and a completion 20 pixels wide put the inline text at x 31.
                int inlineX = this.caretX + 1 - inlineWidth;
                g.setColor(15913094);
                g.fillRect(inlineX, this.caretY + 2, inlineWidth, editorFont.getLineHeight() - 1);
                g.setColor(0);
                editorFont.drawString(g, this.completion, inlineX, this.caretY + 2 + (editorFont.getLineHeight() - editorFont.getBaseline() >> 1), 20);
            }

            if(this.caretX != -1 && this.caretY != -1 && this.items != null && this.items.size() > 0) {
                short maxWidth = 0;
                byte size = (byte)this.items.size();

                for(byte i = 0; i < size; ++i) {
                    short wordWidth;
                    if((wordWidth = (short)this.font.stringWidth((String)this.items.elementAt(i))) > maxWidth) {
                        maxWidth = wordWidth;
                    }
                }

                // The popup is as wide as the widest word plus 10 pixels (drawItems indents text
                // by 5) and one row tall per item.
                this.width = (short)(maxWidth + 10);
                this.height = (short)(this.items.size() * this.itemHeight());
                if(this.listMode) {
                    // In list mode the popup starts under the start of the typed word, and it is
                    // pulled left when it would run past the screen's right edge.
                    this.x = (short)(this.caretX - this.editor.font.stringWidth(this.typedPrefix));
                    this.y = (short)(this.caretY + this.editor.font.getBaseline());
                    if(this.x + this.width > 0 + this.parent.screenWidth) {
                        this.x = (short)(this.parent.screenWidth - this.width);
                    }
                } else {
                    short rowHeight = this.itemHeight();
                    short areaHeight;
                    // Edit fields use the parent screen's visible height and scroll offset as the
                    // area; other editors use their own height and y.
                    if(this.editor instanceof EditField) {
                        areaHeight = this.editor.parent.screenHeight;
                    } else {
                        areaHeight = this.editor.height;
                    }

                    short areaTop;
                    if(this.editor instanceof EditField) {
                        areaTop = this.editor.parent.scrollOffset;
                    } else {
                        areaTop = this.editor.y;
                    }

                    // y stays -1 until a rule below sets it; -1 then means centre the list on the
                    // caret line.
                    this.y = -1;
                    // First choice is 4 pixels right of the caret. If that overflows the editor's
                    // right edge, the list moves left of the typed word; if that goes below x 0,
                    // it goes under or over the caret line instead.
                    this.x = (short)(this.caretX + 4);
                    if(this.x + this.width > this.editor.x + this.editor.width) {
                        this.x = (short)(this.caretX - this.width - this.editor.font.stringWidth((new StringBuffer()).append(this.typedPrefix).append(this.completion).toString()));
                        if(this.x < 0) {
                            this.x = (short)(this.caretX - this.editor.font.stringWidth((new StringBuffer()).append(this.typedPrefix).append(this.completion).toString()));
                            // The list goes below the caret line when it fits, with one extra row,
                            // above the bottom of the area; otherwise it goes directly above the
                            // caret line.
                            if(this.caretY + this.height + rowHeight <= areaTop + areaHeight) {
                                this.y = (short)(this.caretY + rowHeight);
                            } else {
                                this.y = (short)(this.caretY - this.height);
                            }
                        }
                    }

                    // center the list on the caret line, kept inside the editor area
                    if(this.y == -1) {
                        int itemCount = this.items.size();
                        int middleIndex = itemCount >> 1;
                        int rowsAbove;
                        // Example: 4 items put 1 row above the caret line, 5 items put 2, and a
                        // single item puts none.
                        if(itemCount % 2 == 0) {
                            if(middleIndex > 0) {
                                rowsAbove = middleIndex - 1;
                            } else {
                                rowsAbove = 0;
                            }
                        } else {
                            rowsAbove = middleIndex;
                        }

                        short anchorY = (short)(this.caretY + 2);

                        // Rows above are removed until the top lies inside the area, then added
                        // back one at a time until the bottom fits. For a list taller than the
                        // area the bottom rule wins, so the top may leave the area.
                        while(anchorY - rowsAbove * rowHeight < areaTop) {
                            --rowsAbove;
                        }

                        while(true) {
                            this.y = (short)(anchorY - rowsAbove * rowHeight);
                            if(this.y + this.height <= areaTop + areaHeight) {
                                break;
                            }

                            ++rowsAbove;
                        }
                    }
                }

                // drawItems also records each row's position and width.
                this.drawItems(g, this.items, this.x, this.y);
            }
        } catch (Exception ignored) {
            // painting errors are ignored
        }
    }

    protected final boolean handleKeyPressed(int keyCode, int gameAction) {
        boolean handled;
        // The popup sees the key first, and only keys it does not handle reach the editor. A
        // handled key triggers a repaint.
        if(!(handled = this.handleKey(keyCode, gameAction))) {
            handled = this.editor.handleKeyPressed(keyCode, gameAction);
        }

        if(handled) {
            this.notifyRepaint();
        }

        return handled;
    }

    protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
        boolean handled;
        // Same routing as for key presses.
        if(!(handled = this.handleKey(keyCode, gameAction))) {
            handled = this.editor.handleKeyRepeated(keyCode, gameAction);
        }

        if(handled) {
            this.notifyRepaint();
        }

        return handled;
    }

    /**
     * Key releases always go straight to the editor.
     */
    protected final boolean handleKeyReleased(int keyCode, int gameAction) {
        return this.editor.handleKeyReleased(keyCode, gameAction);
    }

    private void drawItems(GraphicsContext g, Vector words, short x, short y) {
        g.setColor(16777215);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(13727521);
        g.drawRect(x, y, this.width, this.height);
        int wordCount = words.size();
        // The bounds arrays are rebuilt on every paint with one entry per row, and every row is as
        // wide as the popup.
        this.itemBounds = new short[wordCount][2];
        this.itemWidths = new short[wordCount];
        short rowHeight = this.itemHeight();
        // Rows are baseline + 1 high, so this offset works out to 0.
        short baselineOffset = (short)(this.itemHeight() - this.font.getBaseline() >> 1);

        for(byte i = 0; i < wordCount; ++i) {
            this.itemBounds[i][0] = x;
            this.itemBounds[i][1] = y;
            this.itemWidths[i] = this.width;
            if(this.selectedIndex == i) {
                g.setColor(15913094);
                g.fillRect(x, y, this.width, rowHeight);
                g.setColor(13727521);
                g.drawRect(x, y, this.width, rowHeight);
            }

            g.setColor(0);
            this.font.drawString(g, (String)words.elementAt(i), x + 5, y + baselineOffset, 20);
            y = (short)(y + rowHeight);
        }

    }

    private short itemHeight() {
        // Each row is one pixel taller than the font baseline.
        return (short)(this.font.getBaseline() + 1);
    }

    private boolean handleKey(int keyCode, int keyAction) {
        // Without items the popup takes no keys. Only negative key codes are examined; positive
        // codes always go on to the editor.
        if(this.items == null) {
            return false;
        } else {
            boolean handled = false;
            if(keyCode < 0) {
                // Action 6 moves to the next row and wraps to 0 after the last, action 1 moves
                // back and wraps to the last row, and action 8 commits. From -1, action 6 selects
                // row 0 and action 1 selects the last row.
                if(keyAction == 6) {
                    ++this.selectedIndex;
                    if(this.selectedIndex == this.items.size()) {
                        this.selectedIndex = 0;
                    }

                    handled = true;
                } else if(keyAction == 1) {
                    --this.selectedIndex;
                    if(this.selectedIndex < 0) {
                        this.selectedIndex = (byte)(this.items.size() - 1);
                    }

                    handled = true;
                } else if(keyAction == 8) {
                    this.commitSelection();
                    handled = true;
                } else {
                    // Any other negative key closes the popup but returns false, so the editor
                    // still handles that key.
                    this.items = null;
                    this.removeFromScreen();
                    handled = false;
                }
            }

            return handled;
        }
    }

    private Vector sliceItems(Vector items, int startIndex) {
        Vector sublist = new Vector();
        // the list is cut to the rows that fit in the editor, except for edit fields and landscape screens
        int end = Math.min(this.editor instanceof EditField?(int)(short)items.size():(Screen.isLandscape()?(int)(short)items.size():(int)(short)(this.editor.height / this.itemHeight())), items.size());

        for(int i = startIndex; i < end; ++i) {
            sublist.addElement(items.elementAt(i));
        }

        return sublist;
    }
}
