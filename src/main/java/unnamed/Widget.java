/*
 * Base for drawable screen elements, holding bounds, the owning screen, the text renderer and
 * focus, visibility and selection flags. Subclasses implement paintContent and override the key
 * handlers, whose defaults return false to mean the key was not handled. Static helpers match keys
 * for digits 1 to 6, 8 and 9 against the standard character code or an alternate code read from
 * the MIDlet's configuration when the class loads.
 */
package unnamed;

import com.quasalio.Midlet;

public abstract class Widget {
    protected short x;
    protected short y;
    protected short width;
    protected short height;
    protected ScreenManager2 screen;
    protected TextRenderer renderer;
    protected boolean focused;
    private boolean visible;
    protected boolean selected = false;
    /**
     * Alternate key codes per digit, each stored as a char from the configured integer.
     */
    private static char altKey1;
    private static char altKey2;
    private static char altKey3;
    private static char altKey4;
    private static char altKey5;
    private static char altKey6;
    private static char altKey8;
    private static char altKey9;
    
    public Widget(boolean visible) {
        this((short) 0, (short) 0, (short) 0, (short) 0, visible);
    }
    
    public Widget(short width, short height, boolean visible) {
        this((short) 0, (short) 0, width, height, visible);
    }
    
    public Widget(short x, short y, short width, short height, boolean visible) {
        this.focused = false;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.visible = visible;
    }
    
    protected void setScreen(ScreenManager2 screen) {
        this.screen = screen;
    }
    
    /**
     * Becoming focused also makes the widget the screen's focus item when a screen is set; losing
     * focus only clears the flag.
     */
    protected void setFocused(boolean focused) {
        if (focused && this.screen != null) {
            this.screen.setFocusItem(this);
        }
        this.focused = focused;
    }
    
    protected boolean isFocusable() {
        return false;
    }
    
    protected boolean onKeyPressed(int key, int gameAction) {
        return false;
    }
    
    protected boolean onKeyReleased(int key, int gameAction) {
        return false;
    }
    
    protected boolean onKeyRepeated(int key, int gameAction) {
        return false;
    }
    
    /**
     * Changes the flag alone, without telling the screen.
     */
    protected void setFocusedState(boolean focused) {
        this.focused = focused;
    }
    
    /**
     * No-op in the base class; only subclasses that override it react to size changes.
     */
    protected void setSize(short width, short height) {
    }
    
    protected void setX(short x) {
        this.x = x;
    }
    
    protected void setY(short y) {
        this.y = y;
    }
    
    /**
     * Final, so subclasses change drawing only through paintContent.
     */
    protected final void paint(OffsetGraphics g) {
        paintContent(g);
    }
    
    protected abstract void paintContent(OffsetGraphics g);
    
    static {
        Midlet.getConfigurationPropertyInt("alt_key_num0");
        altKey1 = (char) Midlet.getConfigurationPropertyInt("alt_key_num1");
        altKey2 = (char) Midlet.getConfigurationPropertyInt("alt_key_num2");
        altKey3 = (char) Midlet.getConfigurationPropertyInt("alt_key_num3");
        altKey4 = (char) Midlet.getConfigurationPropertyInt("alt_key_num4");
        altKey5 = (char) Midlet.getConfigurationPropertyInt("alt_key_num5");
        altKey6 = (char) Midlet.getConfigurationPropertyInt("alt_key_num6");
        Midlet.getConfigurationPropertyInt("alt_key_num7");
        altKey8 = (char) Midlet.getConfigurationPropertyInt("alt_key_num8");
        altKey9 = (char) Midlet.getConfigurationPropertyInt("alt_key_num9");
    }
    
    public final boolean isSelected() {
        return this.selected;
    }
    
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    /**
     * Without an owning screen nothing is repainted.
     */
    public final void requestRepaint() {
        ScreenManager2 sm = this.screen;
        if (sm != null) {
            sm.repaint2();
        }
    }
    
    public void setRenderer(TextRenderer renderer) {
        this.renderer = renderer;
    }
    
    public short getHeight3() {
        return this.height;
    }

    /**
     * Defaults to the widget's own height, for callers that want the full content height.
     */
    public int getContentHeight() {
        return getHeight3();
    }
    
    public void setHeight(short height) {
        this.height = height;
    }
    
    public void setWidth(short width) {
        this.width = width;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    public short getWidth() {
        return this.width;
    }
    
    public short getHeight() {
        return this.height;
    }
    
    /**
     * A key matches when it equals the primary code or the alternate; when altKey is -1 only the
     * primary is compared.
     */
    private static boolean matchKey(int keyCode, int primaryKey, int altKey) {
        boolean matched;
        if (altKey == -1) {
            if (keyCode == primaryKey) {
                matched = true;
                return matched;
            }
            matched = false;
        } else {
            if (keyCode == primaryKey || keyCode == altKey) {
                matched = true;
                return matched;
            }
            matched = false;
        }
        return matched;
    }
    
    /**
     * 49 to 57 are the character codes of '1' to '9', so isKey1(49) is true, as is any key equal
     * to the configured alternate.
     */
    public static boolean isKey1(int keyCode) {
        return matchKey(keyCode, 49, altKey1);
    }
    
    public static boolean isKey2(int keyCode) {
        return matchKey(keyCode, 50, altKey2);
    }
    
    public static boolean isKey3(int keyCode) {
        return matchKey(keyCode, 51, altKey3);
    }
    
    public static boolean isKey4(int keyCode) {
        return matchKey(keyCode, 52, altKey4);
    }
    
    public static boolean isKey5(int keyCode) {
        return matchKey(keyCode, 53, altKey5);
    }
    
    public static boolean isKey6(int keyCode) {
        return matchKey(keyCode, 54, altKey6);
    }
    
    public static boolean isKey8(int keyCode) {
        return matchKey(keyCode, 56, altKey8);
    }
    
    public static boolean isKey9(int keyCode) {
        return matchKey(keyCode, 57, altKey9);
    }
}
