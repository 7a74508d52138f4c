/*
 * Screen with an OK/Cancel menu around a FileBrowser slightly shorter than the display. OK writes
 * the chosen entry's full path into the owner's host, shows it in the host's third content item
 * and refreshes the host; Cancel only stops sound and refreshes.
 */
package unnamed;

public final class FolderPickerScreen extends ScreenManager2 implements Callback {
    public LabeledItem owner;
    public FileBrowser browser;
    
    public FolderPickerScreen(ScreenManager2 parent, LabeledItem item) {
        this.owner = item;
        this.parent = parent;
        this.setMenu(new ChoiceField(Localizer.getKey("OK"), Localizer.getKey("CANCEL"), this, this));
        this.browser = new FileBrowser((short) (ScreenUtil.screenHeight - 30), this);
        this.addWidget(this.browser);
    }
    
    public final boolean onCommand(Object command) {
        boolean result = true;
        // Commands are compared by reference, so the command must be the very object that
        // Localizer.getKey("OK") returns.
        if (Localizer.getKey("OK") == command) {
            ItemList list = this.browser;
            FileBrowserItem item = (FileBrowserItem) list.items.elementAt(list.cursor);
            // Directories, and labels ending in "/", are ignored, so OK leaves the path unchanged
            // for them.
            if (!item.directory && !item.label.endsWith("/")) {
                String path = this.browser.currentPath + item.label;
                LabeledItem owner = this.owner;
                owner.host.path = path;
                SoundPlayer.stop();
                LabeledItem it = owner;
                String displayed = it.host.displayPath(it.host.path);
                ((TextItem)it.host.contents.itemAt(2)).value = displayed;
                ((TextItem)it.host.contents.itemAt(2)).setWidth((short) PushSettingsForm.settings().lookup(displayed));
                it.host.refresh();
            }
        } else {
            LabeledItem owner = this.owner;
            SoundPlayer.stop();
            LabeledItem it = owner;
            it.host.refresh();
        }
        return result;
    }
}
