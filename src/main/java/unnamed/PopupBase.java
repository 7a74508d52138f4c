/*
 * A base for popups centered on a screen or on the device. visible and defaultEnabled both start
 * from the enabled flag. Showing, hiding and focusing all go through the parent.
 */
package unnamed;

public abstract class PopupBase extends Item {
    boolean visible, defaultEnabled;

    public PopupBase(Form2 screen, short w, short h, boolean enabled) {
        // Example: a popup 200 wide on a screen 240 wide gets x = (240 - 200) >> 1 = 20.
        super((short) (screen.width - w >> 1), (short) (screen.displayHeight
        		- h >> 1), w, h, false);
        visible = enabled;
        defaultEnabled = enabled;
        attach(screen);
    }
    
    /**
     * This constructor does not attach to a screen, so a parent must be set before setDisplayed or
     * isTopmost is called.
     */
    public PopupBase(short w, short h, boolean enabled) {
        super((short) (Device.width - w >> 1), (short) (Device.height - h >> 1),
                w, h, false);
        visible = enabled;
        defaultEnabled = enabled;
    }

    /** Hides this popup. */
    public void hide() {
        setDisplayed(false);
    }

    public final void setDisplayed(boolean enabled) {
        super.parent.showItem(this, enabled);
    }

    public final void repaint() {
        if (super.parent != null) {
            super.parent.focusItem(this);
        }
    }
    
    public final boolean isTopmost() {
        return (super.parent.isVisibleScreen())? super.parent.contains(this): false;
    }
    
    public void onShow() {
        // empty
    }
    
    /**
     * The arguments are ignored; the current position is clamped so the popup stays within the
     * device bounds.
     */
    protected void setPosition(short x0, short y0) {
        short x = (short)Math.max(0, Math.min(super.x, Device.width - super.width));
        setX(x);
        short y = (short)Math.max(0, Math.min(super.y, Device.height - super.height));
        setY(y);
    }

}
