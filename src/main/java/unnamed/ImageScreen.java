package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image display screen with a single Back button.
 */
public final class ImageScreen extends ScreenManager2 implements Callback {
    /**
     * Parent UI
     */
    private ScreenManager2 parent4;

    /**
     * Creates image viewer with the provided image and a parent UI that has been showing the previous screen.
     * 
     * @param image image to display
     * @param parent parent UI component
     */
    public ImageScreen(Image image, ScreenManager2 parent) {
        super();
        parent4 = parent;
        addItem(new ImageItem(image));
        // The screen itself handles the Back choice through invoke.
        addItem(new ChoiceField(null, Localizer.findKey("BACK"), this, this));
        setMode(0);
    }


    /**
     * Releasing any key returns to the parent, the same as choosing Back.
     */
    protected final void handleKeyReleased(int keyCode) {
        parent4.refresh();
    }

    public final boolean invoke(Object selectedItem) {
        parent4.refresh();
        return true;
    }
}
