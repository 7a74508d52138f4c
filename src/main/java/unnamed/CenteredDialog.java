/*
 * Base for dialogs placed in the middle of the screen, shown and hidden through the parent screen
 * manager's showDialog. Both constructors store the one flag they get as both modal and
 * showOnEntry.
 */
package unnamed;

public abstract class CenteredDialog extends FormItem {

    boolean modal;
    boolean showOnEntry;

    public CenteredDialog(final ScreenManager screenManager, final short width, final short height, final boolean showOnEntry) {
        // Centered by halving the spare space: a 200-wide dialog on a 240-wide screen starts at x
        // 20.
        super((short)(screenManager.screenWidth - width >> 1), (short)(screenManager.screenHeight - height >> 1), width, height, false);
        modal = showOnEntry;
        this.showOnEntry = showOnEntry;
        this.setParent(screenManager);
    }

    public CenteredDialog(final short width, final short height, final boolean showInitially) {
        super((short)(Screen.width - width >> 1), (short)(Screen.height - height >> 1), width, height, false);
        modal = showInitially;
        showOnEntry = showInitially;
    }

    public void hide() {
        this.setDisplayed(false);
    }

    public final void setDisplayed(final boolean displayed) {
        this.parent.showDialog(this, displayed);
    }

    public final void removeFromScreen() {
        if (super.parent != null) {
            super.parent.setTransientLayer(this);
        }
    }

    /**
     * Closing needs a parent that is the current screen and still holds this dialog as a layer.
     */
    public boolean canClose() {
        return this.parent != null && this.parent.isCurrent() && this.parent.containsLayer(this);
    }

    /**
     * The arguments are ignored; the position is clamped so the dialog stays on screen, falling
     * back to 0 when it is wider or taller than the screen.
     */
    protected void setBounds(final short s, final short s1) {
        this.setX((short)Math.max(0, Math.min(super.x, Screen.width - super.width)));
        this.setY((short)Math.max(0, Math.min(super.y, Screen.height - super.height)));
    }
}
