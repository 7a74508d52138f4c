/*
 * Abstract form item for content that scrolls: it keeps a scroll position and a listener for
 * subclasses, and works out the largest offset from the content height.
 */
package unnamed;

public abstract class ScrollableWidget extends FormItem {
    protected ValueListener listener;
    protected int position = 0;

    public ScrollableWidget(short width, short height) {
        super(width, height, true);
    }

    public ScrollableWidget() {
        super(false);
    }

    public final void setListener(ValueListener listener) {
        this.listener = listener;
    }

    protected void setPosition(int position) {
        this.position = position;
    }

    public abstract void layoutContent();

    /**
     * Returns the largest scroll offset, never below zero.
     */
    public int getMaxOffset() {
        // With content 300 tall in a widget 120 tall, the largest offset is 180; with content
        // shorter than the widget it is 0.
        return Math.max(0, getContentHeight() - height);
    }

    public int getContentHeight() {
        // By default the content is exactly as tall as the widget, so the largest offset is 0
        // until a subclass changes this.
        return getHeight();
    }

    public boolean accepts(int pointerX) {
        return true;
    }
}
