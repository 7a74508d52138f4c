package unnamed;

/**
 * A label followed by an edit field on one row. When the field has a background image, it is shifted left
 * by offset.
 */
public final class LabeledWrapper extends FormItem {
    private TextElement label;
    public EditField editField;
    private short offset;

    public LabeledWrapper(TextElement var1, EditField var2) {
        // The starting width is the sum of both parts, and the height is taken from the label.
        super((short) (var1.getWidth() + var2.getWidth()), var1.height, true);
        label = var1;
        editField = var2;
        relayout();
    }

    public final void setEditable(boolean var1) {
        editField.setEditable(var1);
    }

    public final void setVisible(boolean var1) {
        super.setVisible(var1);
    }

    public final void setParent(ScreenManager var1) {
        super.setParent(var1);
        editField.setParent(parent);
    }

    public final boolean isValid() {
        return editField.isModified();
    }

    public final void setEnabled(boolean var1) {
        editField.setEnabled(var1);
    }

    public final void setBodyHighlight(boolean var1) {
        editField.setBorderVisible(var1);
    }

    public final void enableAutoClose() {
        editField.autoClose = true;
    }

    public final void setText(String var1) {
        editField.loadText(var1);
    }

    /**
     * The reported width subtracts the offset.
     */
    public final short getWidth() {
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

    /**
     * Positions are recomputed on every render. The field is drawn first, so the label is painted
     * over any part it overlaps.
     */
    protected final void render(GraphicsContext var1) {
        editField.x = (short) (x + label.getWidth());
        editField.y = y;
        if (editField.getCurrentFont() != null) {
            editField.x -= offset;
            editField.y += 3;
        }

        editField.render(var1);

        label.x = x;
        label.y = y;
        label.render(var1);
    }

    protected final boolean handleKeyPressed(int var1, int var2) {
        return editField.handleKeyPressed(var1, var2);
    }

    protected final boolean handleKeyReleased(int var1, int var2) {
        return editField.handleKeyReleased(var1, var2);
    }

    protected final boolean handlePointerEvent(int var1, int var2) {
        return editField.handlePointerEvent(var1, var2);
    }

    /**
     * The offset depends on the field's width, so it is recomputed after resizing.
     */
    protected final void setSize(short var1, short var2) {
        label.setSize(var1, var2);
        editField.setSize(var1, var2);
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
