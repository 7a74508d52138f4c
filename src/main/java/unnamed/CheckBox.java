/*
 * A toggleable form row that draws a state icon and a wrapped text label. The icon is
 * arrowIcons[0] when checked and arrowIcons[1] otherwise. The TextLabel is created in setParent,
 * so that call must come before getHeight, render or setSize. A FIRE release or repeat flips the
 * state through setChecked, passes the label string to listener and requests a repaint. A disabled
 * box keeps its state in setChecked, but FIRE still reaches the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CheckBox extends FormItem {
    /**
     * Colour used for the label text; the constructor sets it to 16777215.
     */
    public int color;
    /**
     * When not -1, this value is passed to setColor and the whole item is filled with it before
     * the icon is drawn. -1 means no background fill.
     */
    public int groupIndex;
    public String label;
    private TextLabel textLabel;
    public boolean checked;
    public ResultCallback listener;
    public boolean disabled;

    public CheckBox(String labelText) {
        // Width starts at 0 until setParent measures the label. The starting height is the default
        // font's line height plus 3.
        super((short) 0, (short) (Fonts.getDefaultFont().getLineHeight() + 3), true);
        disabled = false;
        checked = false;
        label = labelText;
        groupIndex = -1;
        color = 16777215;
        setFont(Fonts.getDefaultFont());
    }

    public final void setChecked(boolean state) {
        // While disabled the state never changes, whoever calls this.
        if (disabled) {
            return;
        }
        // A repaint is asked for only when the state really changes.
        if (state != checked) {
            checked = state;
            notifyRepaint();
        }
    }

    /**
     * The label is built only here because it needs parent.screenWidth; getHeight, render and
     * setSize need setParent to have run first.
     */
    public final void setParent(ScreenManager manager) {
        super.setParent(manager);
        // The label may wrap within the screen width less 30 pixels; setSize keeps the same
        // 30-pixel margin.
        textLabel = new TextLabel(label, (short) (parent.screenWidth - 30), font);
        textLabel.altFont = true;
        textLabel.reversed = true;
        textLabel.leftAligned = true;
        height = textLabel.textWidth();
        // Width is the arrow icon, a 3-pixel gap, the label's maxLineWidth and 5 pixels of padding.
        width = (short) (IconCache.getInstance().arrowIcons[0].getWidth() + 3 + textLabel.maxLineWidth + 5);
    }

    public final short getHeight() {
        return textLabel.getHeight();
    }

    protected final void render(GraphicsContext context) {
        if (groupIndex != -1) {
            context.setColor(groupIndex);
            context.fillRect(x, y, width, height);
        }

        Sprite icon = (checked ? IconCache.getInstance().arrowIcons[0] : IconCache.getInstance().arrowIcons[1]);
        icon.draw(context, x, y);
        context.setColor(color);
        textLabel.x = (short) (x + icon.getWidth() + 3);
        // The label is moved down by half of (icon height minus textWidth()/lineCount()). For
        // example, an icon height of 20, a textWidth of 24 and 2 lines give (20 - 12) >> 1 = 4.
        textLabel.y = (short) (y + (icon.getHeight2() - textLabel.textWidth() / textLabel.lineCount() >> 1));
        textLabel.render(context);
        // When visible is set, an outline is drawn one pixel outside the item in colour 14712841.
        // It covers the icon plus the label's widest line, and the taller of the two.
        if (visible) {
            context.setColor(14712841);
            context.drawRect(x - 1, y - 1, icon.getWidth() + textLabel.maxLineWidth + 5, Math.max(textLabel.textWidth(), icon.getHeight2()));
        }
    }

    protected final boolean handleKeyPressed(int keyCode, int gameAction) {
        // Returning false leaves the press unconsumed; toggling waits for the release.
        return false;
    }

    /**
     * Presses are ignored; only a repeat or release with FIRE toggles.
     */
    protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
        return handleKeyReleased(keyCode, gameAction);
    }

    protected final boolean handleKeyReleased(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            // If disabled, this does nothing, but the listener below is still called.
            setChecked(!checked);
            if (listener != null) {
                listener.onResult(label);
            }

            // A repaint is requested even when setChecked already asked for one or changed
            // nothing.
            notifyRepaint();
            return true;
        }
        return false;
    }

    protected final void setSize(short width, short height) {
        // Only the label is re-wrapped; the item's own width and height fields stay as setParent
        // set them.
        textLabel.setWidth((short) (width - 30));
    }
}
