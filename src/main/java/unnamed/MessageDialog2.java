package unnamed;

/**
 * Message information dialog.
 * 
 */
public final class MessageDialog2 extends ScreenManager2 implements Callback {
    /**
     * Parent screen manager
     */
    private ScreenManager2 parent3;

    /**
     * Creates a message dialog with a single OK button.
     * 
     * @param parent previous UI component to return after the dialog is dismissed
     * @param message informational text to display
     */
    public MessageDialog2(ScreenManager2 parent, String message) {
        super();
        parent3 = parent;
        TextEditor itemDescription = new TextEditor(ScreenManager2.getDisplay());
        itemDescription.setText(message);
        itemDescription.setBackgroundColor(0xFFFFFF);
        itemDescription.setTextColor(0xFFFFFF);
        itemDescription.setEditable(false);
        addItem(itemDescription);
        // The dialog is its own callback for the OK choice.
        addItem(new ChoiceField(Localizer.get("OK"), null, this, this));
    }

    /**
     * Selecting OK redisplays the parent screen; the selected item is not examined.
     */
    public final boolean invoke(Object selectedItem) {
        parent3.refresh();
        return true;
    }
}
