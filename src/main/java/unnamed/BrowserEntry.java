/*
 * A 28-pixel row in a file picker that shows one entry and, on released keys, drives the picker's
 * shared browser and callback. A name ending in "/" marks a directory, and in directories-only
 * mode every other row is disabled. The one-argument constructor builds the ".." row, and LEFT
 * goes up from any row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class BrowserEntry extends FormItem
{
    private FilePickerScreen picker;
    public String            name;
    public boolean             isParentEntry;
    private String                path;
    
    /**
     * The one name is both the key passed to the browser and the text drawn on the row.
     */
    public BrowserEntry(final FilePickerScreen picker, final String entryName, final boolean directoriesOnly) {
        super(Screen.width, (short)28, true);
        this.name = null;
        this.isParentEntry = false;
        this.picker = picker;
        this.name = entryName;
        this.path = entryName;
        this.setFont(Fonts.regularBig());
        if (directoriesOnly && !entryName.endsWith("/")) {
            this.setEnabled(false);
        }
    }
    
    /**
     * Here the name passed to the browser and the drawn text can differ; the directories-only "/"
     * check looks at the name, not at the shown path.
     */
    public BrowserEntry(final FilePickerScreen picker, final String name, final String path, final boolean directoriesOnly) {
        super(Screen.width, (short)28, true);
        this.name = null;
        this.isParentEntry = false;
        this.picker = picker;
        this.name = name;
        this.path = path;
        this.setFont(Fonts.regularBig());
        if (directoriesOnly && !name.endsWith("/")) {
            this.setEnabled(false);
        }
    }
    
    /**
     * The ".." row; isParentEntry makes FIRE go up instead of trying to open "..".
     */
    public BrowserEntry(final FilePickerScreen picker) {
        this(picker, "..", false);
        this.isParentEntry = true;
    }
    
    protected final boolean acceptsKey(final int keyCode, final int gameAction) {
        // Keys are never claimed here; all input arrives through handleKeyRepeated and handleKeyReleased.
        return false;
    }
    
    protected final boolean handleKeyRepeated(final int keyCode, final int gameAction) {
        return false;
    }
    
    protected final boolean handleKeyReleased(final int keyCode, final int gameAction) {
        boolean handled = false;
        try {
            // FIRE activates the row: go up, enter a directory, or hand the file's full path
            // to the opener.
            if (gameAction == Canvas.FIRE) {
                if (this.isParentEntry) {
                    this.picker.browser.goUp();
                }
                else if (this.name.endsWith("/")) {
                    this.picker.browser.openEntry(this.name);
                }
                else {
                    // The file's path is the browser's current path with the entry name appended
                    // directly, so currentPath is expected to end with its own separator.
                    final String fullPath = new StringBuffer().append(this.picker.browser.currentPath).append(this.name).toString();
                    this.picker.callback.onError(fullPath);
                }
                handled = true;
            }
            else if (gameAction == Canvas.RIGHT && this.name.endsWith("/")) {
                this.picker.browser.openEntry(this.name);
                handled = true;
            }
            else if (gameAction == Canvas.LEFT) {
                this.picker.browser.goUp();
                handled = true;
            }
        }
        catch (Exception ex) {
            // A failing browser or callback call is reported against the picker, and the key then
            // counts as unhandled.
            DataAdapter.report(ex, this.picker);
        }
        return handled;
    }
    
    protected final void render(final GraphicsContext graphicsContext) {
        if (this.visible) {
            graphicsContext.setColor(15181625);
            graphicsContext.fillRoundRect(super.x, super.y, super.width - 1, super.height, 14, 20);
        }
        graphicsContext.setColor(0);
        // Text is wrapped to the width left after the 15-pixel inset and a 3-pixel margin, then
        // centered vertically: with height 28 and a 16-pixel line it sits 6 pixels below the top.
        super.font.drawString(graphicsContext, super.font.wrap(this.path, super.width - 3 - super.x - 15), (short)(super.x + 15), (short)(super.y + (super.height - super.font.getLineHeight() >> 1)), 20);
    }
    
    /**
     * Only the width follows layout; the height stays at the 28 pixels set in the constructors.
     */
    protected final void setBounds(final short width, final short height) {
        super.width = width;
    }
}
