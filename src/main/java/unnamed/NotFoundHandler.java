/*
 * Handles the answers from the search dialogs of a TextEditor. Choosing YES repeats the search
 * with the editor's stored text and flags; a miss opens a warning dialog whose OK_NOT_FOUND button
 * routes back to this same handler. NO and OK_NOT_FOUND close the popup and refresh the screen.
 */
package unnamed;

final class NotFoundHandler implements Callback {

    private final TextEditor owner;

    NotFoundHandler(TextEditor owner) {
        this.owner = owner;
    }

    public final boolean onResult(Object element) {
        // Elements are compared by reference, so they must be the same objects that
        // Localizer.getKey returns.
        if (Localizer.getKey("YES") == element) {
            if (owner.searchFrom(TextEditor.searchText(owner),
                    TextEditor.getFlag(owner), TextEditor.searchFlag(owner)) == null) {
                // Not found
                Dialog.show(((Widget) owner).owner,
                        Localizer.getKey("WARNING"), Localizer.getKey("NOT_FOUND") +
                        " \"" + TextEditor.searchText(owner) + "\"",
                        "\"" + TextEditor.searchText(owner) + "\"",
                        0xFF0000, new ChoiceField(
                                Localizer.getKey("OK_NOT_FOUND"), null,
                                ((Widget) owner).owner, this));
            } else {
                // Item found
                ((Widget) owner).owner.hidePopup();
                ((Widget) owner).owner.refresh();
            }
        } else if (Localizer.getKey("NO") == element || Localizer.getKey("OK_NOT_FOUND") == element) {
            ((Widget) owner).owner.hidePopup();
            ((Widget) owner).owner.refresh();
        }

        // The result is true for every element, including unrecognised ones.
        return true;
    }
}
