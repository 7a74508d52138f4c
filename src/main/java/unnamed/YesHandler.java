package unnamed;

/** Handles the answer of a yes/no dialog shown for a
    {@link MessageComposer}. */
public final class YesHandler implements CommandListener {
    private MessageComposer composer;
    
    public YesHandler(MessageComposer composer) {
        this.composer = composer;
    }
    
    public final boolean onCommand(Object o) {
        // Compared by reference, so the command must be the same string instance that Strings
        // returns for YES.
        if (Localizer.findKey("YES") == o) {
            composer.refreshNested();
            composer.previousFocusable();
        } else {
            composer.dismiss();
        }
        return true;
    }

}
