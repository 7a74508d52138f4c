package unnamed;

/**
 * Screen that shows items of a cursor in an ImageViewer.
 */
public final class ItemScreen extends ScreenManager2 {
    /**
     * Item viewer
     */
    public ImageViewer viewer;

    /**
     * Creates the screen with the associated ImageViewer component.
     * 
     * @param parent calling UI
     * @param source items to display
     */
    public ItemScreen(ScreenManager2 parent, ItemCursor source) {
        // parent goes only to the viewer; this screen keeps no reference to it.
        setMode(0);
        viewer = new ImageViewer(parent, source);
        addItem(viewer);
    }

    /**
     * Shows this screen and selects the item with the provided index.
     * 
     * @param imageIndex image index
     */
    public final void selectItem(int imageIndex) {
        // The screen is shown before the viewer selects the image.
        refresh();
        viewer.select(imageIndex);
    }
}
