/*
 * A screen holding one ImageViewer over the given ListStore; selectIndex refreshes the screen and
 * then has the viewer select the index.
 */
package unnamed;

public final class ListScreen extends ScreenManager {
    public ImageViewer viewer;

    public ListScreen(ScreenManager screen, ListStore items) {
        setFocusedItem(getItem(0));
        this.viewer = new ImageViewer(screen, items);
        addItem(this.viewer);
    }

    public final void selectIndex(int index) {
        refresh();
        this.viewer.select(index);
    }
}
