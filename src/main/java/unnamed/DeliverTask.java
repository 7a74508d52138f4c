/*
 * Delivers a command to the item's parent editor first; if there is no editor or it returns false,
 * the item's callback gets it, and the item is reset either way.
 */
package unnamed;

final class DeliverTask implements Runnable {
    private String command;
    private final SoftKeyItem item;

    public DeliverTask(SoftKeyItem item, String command) {
        this.item = item;
        this.command = command;
    }

    public final void run() {
        boolean handled = false;
        TextEditor editor;
        if((editor = this.item.parent.getEditor()) != null) {
            handled = editor.onResult(this.command);
        }

        if(!handled) {
            this.item.callback.onResult(this.command);
        }

        this.item.reset();
    }
}
