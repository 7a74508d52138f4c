package unnamed;

/**
 * Message information screen.
 * 
 */
public final class AlertScreen extends ScreenManager implements ResultCallback {
    /**
     * Parent screen manager
     */
    private ScreenManager returnScreen;

    /**
     * Creates a message screen with a single OK button.
     * 
     * @param parent previous UI component to return after the screen is dismissed
     * @param message informational text to display
     */
    public AlertScreen(ScreenManager parent, String message) {
        super();
        returnScreen = parent;
        TextEditor itemDescription = new TextEditor(ScreenManager.getScreenWidth());
        itemDescription.loadText(message);
        itemDescription.setNormalColor(0xFFFFFF);
        itemDescription.setReadonlyColor(0xFFFFFF);
        itemDescription.setEditable(false);
        addItem(itemDescription);
        // The screen is its own callback for the OK choice.
        setSoftKeys(new SoftKeyItem(Localizer.findKey("OK"), null, this, this));
    }

    public final void show() {
        refresh();
    }

    /**
     * Selecting OK redisplays the parent screen; the selected item is not examined.
     */
    public final boolean onResult(Object selectedItem) {
        returnScreen.refresh();
        return true;
    }
}
