/*
 * Combines a TextElement and an EditField into one form item and forwards editing, font, focus and
 * key calls to the field. The label is drawn at the item's origin and the field just after it. The
 * shift applies when getCurrentFont() is non-null, and the field also moves down 3 pixels then.
 * relayout recomputes the offset and passes it to the field; it runs on construction and on every
 * resize.
 */
package unnamed;

/**
 * A label followed by an edit field on one row. When the field has a background image, it is shifted left
 * by offset.
 */
public final class LabeledWrapper extends FormItem {
    private TextElement label;
    public EditField editField;
    private short offset;

    public LabeledWrapper(TextElement labelElement, EditField field) {
        // The starting width is the two widths added together, without subtracting offset as
        // getWidth does.
        super((short) (labelElement.getWidth() + field.getWidth()), labelElement.height, true);
        label = labelElement;
        editField = field;
        relayout();
    }

    public final void setEditable(boolean editable) {
        editField.setEditable(editable);
    }

    public final void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    public final void setParent(ScreenManager newParent) {
        super.setParent(newParent);
        // The field gets the same parent that super.setParent has just stored.
        editField.setParent(parent);
    }

    public final boolean isValid() {
        // Validity here means only that the field has been modified.
        return editField.isModified();
    }

    public final void setEnabled(boolean enabled) {
        editField.setEnabled(enabled);
    }

    public final void setBodyHighlight(boolean highlight) {
        editField.setBorderVisible(highlight);
    }

    public final void enableAutoClose() {
        editField.autoClose = true;
    }

    public final void setText(String text) {
        editField.loadText(text);
    }

    public final short getWidth() {
        // The field overlaps the label by offset, so the total width shrinks by that much.
        return (short) (label.getWidth() + editField.getWidth() - offset);
    }

    public final void nextFont() {
        editField.nextFont();
        label.nextFont();
    }

    public final void previousFont() {
        editField.previousFont();
        label.previousFont();
    }

    protected final void render(GraphicsContext context) {
        // Positions are recomputed on every paint, so moving the wrapper needs no extra step.
        editField.x = (short) (x + label.getWidth());
        editField.y = y;
        if (editField.getCurrentFont() != null) {
            editField.x -= offset;
            editField.y += 3;
        }

        // The field is drawn before the label, so the label lands on top where they overlap.
        editField.render(context);

        label.x = x;
        label.y = y;
        label.render(context);
    }

    protected final boolean handleKeyPressed(int keyCode, int gameAction) {
        return editField.handleKeyPressed(keyCode, gameAction);
    }

    protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
        return editField.handleKeyRepeated(keyCode, gameAction);
    }

    protected final boolean handleKeyReleased(int keyCode, int gameAction) {
        return editField.handleKeyReleased(keyCode, gameAction);
    }

    protected final void setSize(short width, short height) {
        // Both parts get the full size, then relayout updates offset for the field's new width.
        label.setSize(width, height);
        editField.setSize(width, height);
        relayout();
    }

    /**
     * The offset is 7% of the field width, rounded down; for example, 150 gives 10. When the field has no
     * background image, the previous value is kept, which starts at 0.
     */
    public final void relayout() {
        if (editField.getCurrentFont() != null) {
            offset = (short) (editField.getWidth() * 7 / 100);
            editField.setVerticalOffset(offset);
        }
    }
}
