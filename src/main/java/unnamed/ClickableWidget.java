package unnamed;

/**
 * Abstract widget with a selection listener.
 * Extends {@link Widget}; subclasses implement {@link #updateState()}.
 */
public abstract class ClickableWidget extends Widget {
    /**
     * Listener notified of selections. selectedIndex starts at 0.
     */
    protected SelectionListener listener;
    protected int selectedIndex = 0;

    public ClickableWidget() {
        super(false);
    }

    public ClickableWidget(short width, short height) {
        super(width, height, true);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public abstract void updateState();

    /**
     * Every index is selectable unless a subclass overrides this.
     */
    public boolean isSelectable(int index) {
        return true;
    }
}
