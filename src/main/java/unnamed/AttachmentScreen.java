/*
 * Sets up a screen for managing image attachments: a menu with capture and delete options above a
 * strip showing the editor's current attachments. Commands arrive through onCommand. The strip's
 * image list starts from the editor's attachment list and is handed back to the editor only when
 * OK is chosen.
 */
package unnamed;

public final class AttachmentScreen extends ScreenManager2 implements Callback {
    private ScreenManager2 parentScreen;
    private TextEditor editor;
    public ImageStrip imageStrip;
    private PhotoCaptureScreen photoScreen;

    public AttachmentScreen(ScreenManager2 parent, PhotoCaptureScreen photoScreen, TextEditor editor) {
        this.parentScreen = parent;
        this.editor = editor;
        this.photoScreen = photoScreen;
        setBackground(0x58595b);
        addWidget(new ChoiceField(Localizer.getKey("MENU"), Localizer.getKey("OK"), new String[] { "CAPTURE", "DELETE" }, null, this, this));
        // The strip fills the screen height less 30 pixels, which leaves room for the menu row.
        this.imageStrip = new ImageStrip((short) (ScreenUtil.screenHeight - 30), editor.getAttachmentList());
        addWidget(this.imageStrip);
    }

    public final boolean onCommand(Object object) {
        boolean isKeyHandled = false;
        // Commands are compared by reference, so the object must be the same instance
        // Localizer.getKey returns for that key.
        if (Localizer.getKey("CAPTURE") == object) {
            photoScreen.capture();
            isKeyHandled = true;
        } else if (Localizer.getKey("DELETE") == object) {
            ImageStrip strip = this.imageStrip;
            // An empty strip has nothing to delete, but the command still counts as handled.
            if (strip.images.isEmpty()) {
                return true;
            }
            strip.images.removeElementAt(strip.selected);
            // The selection is adjusted before the layout is refreshed so the index left after the
            // removal stays in view.
            strip.keepSelectionVisibleUp();
            strip.refreshLayout();
            strip.requestRepaint();
            isKeyHandled = true;
        } else if (Localizer.getKey("OK") == object) {
            // The OK command passes the strip's current image list back to the editor and then
            // returns to the parent screen.
            this.editor.setQuotedMessages(imageStrip.images);
            parentScreen.refresh();
            isKeyHandled = true;
        }
        return isKeyHandled;
    }
}
