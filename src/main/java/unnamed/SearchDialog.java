/*
 * A search panel over a TextEditor with a single-line field and two check boxes for case and
 * whole-word matching. These sit in an inner ScreenManager that gets every key and paints inside
 * the panel. The panel is its own ResultCallback for its soft keys, the restart question and the
 * not-found message. onResult tells them apart by comparing the result with localised strings by
 * reference. A failed forward search offers to restart from the start, unless the caret is already
 * there; a failure from the start shows a not-found message whose OK reopens this dialog.
 */
package unnamed;

final class SearchDialog extends DialogPanel implements ResultCallback {
    private ScreenManager screen;
    private EditField searchField;
    private CheckBox matchCaseBox;
    private CheckBox matchWholeWordBox;
    private SoftKeyItem buttons;
    private TextEditor textEditor;

    public SearchDialog(ScreenManager manager, TextEditor editor) {
        // Two thirds of the screen height, but at least 68.
        super((short) Math.max((Screen.height << 1) / 3, 68));
        textEditor = editor;
        setFont(Fonts.boldSmall());
        setParent(manager);
        super.title = Localizer.findKey("SEARCH_TEXT");
        searchField = ActionHandler.newCompactSingleField(font, WordPredictor.getInstance(), (short) (parent.screenWidth - 20));
        matchCaseBox = new CheckBox(Localizer.findKey("MATCH_CASE"));
        matchCaseBox.setFont(Fonts.getDefaultBoldFont());
        // Colour 0 replaces the default colour that CheckBox sets.
        matchCaseBox.color = 0;
        matchWholeWordBox = new CheckBox(Localizer.findKey("MATCH_WHOLE_WORD"));
        matchWholeWordBox.setFont(Fonts.getDefaultBoldFont());
        matchWholeWordBox.color = 0;
        screen = new ScreenManager();
        screen.addItem(searchField);
        screen.newRow();
        screen.addItem(new Spacer((short) 1, (short) 15));
        screen.newRow();
        screen.addItem(matchCaseBox);
        screen.newRow();
        screen.addItem(new Spacer((short) 1, (short) 15));
        screen.newRow();
        screen.addItem(matchWholeWordBox);
        screen.setParent(parent);
        buttons = new SoftKeyItem(Localizer.findKey("SEARCH_TEXT_DIALOG"), Localizer.findKey("CANCEL"), screen, this);
        screen.setSoftKeys(buttons);
        setSoftKeys(buttons);
    }

    protected final String getMessage() {
        return "";
    }

    public final boolean onResult(Object result) {
        // This compares with ==, so the result must be the very String instance that Localizer
        // returns for the key.
        if (Localizer.findKey("SEARCH_TEXT_DIALOG") == result) {
            String term;
            // A null or empty term closes the dialog without searching.
            if ((term = searchField.documentText()) == null || term.length() == 0) {
                removeFromScreen();
                parent.refresh();
                return true;
            }

            if (textEditor.searchForward(term, matchCaseBox.checked, matchWholeWordBox.checked) == null) {
                // At the start there is nothing earlier to search, so the plain message is shown;
                // otherwise a YES/NO question is asked, with this dialog as its callback.
                if (textEditor.isCaretAtStart()) {
                    showNotFound(term);
                } else {
                    MessageDialog.show(parent, Localizer.findKey("WARNING"), new StringBuffer().append(Localizer.findKey("NOT_FOUND_START_AGAIN")).append(" \"").append(term).append("\" ").append(Localizer.findKey("NOT_FOUND_QUESTION")).toString(), new StringBuffer().append("\"").append(term).append("\"").toString(), 16711680, new SoftKeyItem(Localizer.findKey("YES"), Localizer.findKey("NO"), parent, this));
                }
            } else {
                parent.refresh();
                textEditor.onSearchNext();
            }
        } else if (Localizer.findKey("YES") == result) {
            String term = searchField.documentText();

            if (textEditor.searchFromStart(term, matchCaseBox.checked, matchWholeWordBox.checked) == null) {
                showNotFound(term);
            } else {
                parent.refresh();
                textEditor.onSearchNext();
            }
        } else {
            // CANCEL, NO and OK end the layer. OK_NOT_FOUND ends it and shows this dialog again.
            // Any other result is consumed with no action.
            if (Localizer.findKey("CANCEL") != result && Localizer.findKey("NO") != result && Localizer.findKey("OK") != result) {
                if (Localizer.findKey("OK_NOT_FOUND") == result) {
                    parent.onLayerDone();
                    parent.showDialog(this);
                    return true;
                }
                return true;
            }
            parent.onLayerDone();
        }

        return true;
    }

    protected final void drawText(GraphicsContext g, String text, short yPos, short toolbarHeight) {
        // The inner screen is scrolled to 10 pixels below yPos; text and toolbarHeight are not
        // used.
        screen.setScrollOffset((short) (yPos + 10));
        screen.paint(g);
    }

    protected final boolean handleKeyPressed(int keyCode, int gameAction) {
        // Every key is consumed and a full redraw requested, whether or not the inner screen used
        // it.
        screen.handleKey(keyCode);
        parent.requestRedraw();
        return true;
    }

    protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
        screen.handleKeyRepeated(keyCode);
        parent.requestRedraw();
        return true;
    }

    protected final boolean handleKeyReleased(int keyCode, int gameAction) {
        screen.handleKeyReleased(keyCode);
        parent.requestRedraw();
        return true;
    }

    protected final void setSize(short width, short avail) {
        setWidth(width);
        // Height is 85% of the available height, capped at 210, and the panel is aligned to the
        // bottom. For example, an available height of 200 gives height 170 and y 30.
        setHeight((short) Math.min(210, (short) (avail * 17 / 20)));
        y = (short) (avail - height);
        screen.setSize(width, height);
    }

    private void showNotFound(String term) {
        MessageDialog.show(parent, Localizer.findKey("WARNING"), new StringBuffer().append(Localizer.findKey("NOT_FOUND")).append(" \"").append(term).append("\".").toString(), new StringBuffer().append("\"").append(term).append("\"").toString(), 16711680, new SoftKeyItem(Localizer.findKey("OK_NOT_FOUND"), null, parent, this));
    }
}
