/*
 * Asks for confirmation before the emails in items are deleted; onCommand shows a yes/no dialog
 * whose answer goes to listener, which carries out the choice.
 */
package unnamed;

import java.util.Vector;

/** Ask the user for validation before deleting a presumably important set of
    emails. */
public final class DeleteConfirm implements CommandListener {
    private Form2 screen;
    public Vector items;
    public CommandListener listener;
    
    /**
     * The cast throws ClassCastException unless form is a Form2.
     */
    public DeleteConfirm(Form form) {
        this((Form2)form);
    }

    public DeleteConfirm(Form2 screen) {
        this.screen = screen;
    }

    public final boolean onCommand(Object o) {
        // items and listener are public and must be set before a command arrives. For more than
        // one item, "#num" in the text is replaced by the count, so three items read as "3".
        int size = items.size();
        String verb = Localizer.findKey("CONFIRM_DELETE_VERB");
        String question;
        if (size == 1) {
            question = Localizer.findKey("CONFIRM_DELETE");
        } else {
            question = StringUtils.replace(Localizer.findKey("CONFIRM_DELETE_N"),
                    "#num", String.valueOf(size));
        }
        Dialog.show(screen, Localizer.findKey("CONFIRMATION"), question,
                verb, 16711680, new Menu(Localizer.findKey("YES"),
                Localizer.findKey("NO"), screen, listener));
        return true;
    }
}
