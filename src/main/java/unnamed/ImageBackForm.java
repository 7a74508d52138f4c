/*
 * Shows one image with a soft key labelled with the localized BACK text; onResult, the callback
 * given to that soft key, refreshes the parent screen passed in.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageBackForm extends ScreenManager implements ResultCallback {
    private ScreenManager parent;

    public ImageBackForm(Image image, ScreenManager parent) {
        this.parent = parent;
        addItem(new ImageItem(image));
        setSoftKeys(new SoftKeyItem(null, Localizer.findKey("BACK"), this, this));
        setFocusedItem(getItem(0));
    }

    public final boolean onResult(Object command) {
        parent.refresh();
        return true;
    }
}
