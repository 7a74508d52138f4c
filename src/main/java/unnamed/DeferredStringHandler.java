/*
 * Delivers text to the owner's editor, falling back to the ChoiceField helper when there is no
 * editor or commit returns false, then always resets the owner's input state.
 */
package unnamed;

final class DeferredStringHandler implements Runnable {
    private String text;
    private final ChoiceField owner;

    public DeferredStringHandler(ChoiceField owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    public final void run() {
        boolean inserted = false;
        TextEditor editor;
        if ((editor = owner.holder.getEditor()) != null) {
            inserted = editor.commit((Object) this.text);
        }

        if (!inserted) {
            ChoiceField.getHelper(owner).insertText(this.text);
        }

        owner.resetInputState();
    }
}
