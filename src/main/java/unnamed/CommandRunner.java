package unnamed;

import java.util.Vector;

final class CommandRunner implements Runnable {
    private final ItemList2 list;

    private CommandRunner(ItemList2 list, byte dummy) {
        this.list = list;
    }

    /**
     * Offers the selected item's localized command to the host's editor first. If no editor exists
     * or it declines, the list's callback receives the command. The selected index must lie within
     * items.
     */
    public final void run() {
        boolean handled = false;
        TextEditor editor = this.list.parent.getEditor();
        if (editor != null) {
            Vector items = ItemList2.itemsOf(this.list);
            int selectedIndex = ItemList2.selectedIndexOf(this.list);
            String item = (String)items.elementAt(selectedIndex);
            String localizedCommand = Localizer.findKey(item);
            handled = editor.onResult(localizedCommand);
        }
        if (!handled) {
            ResultCallback screen = ItemList2.callbackOf(this.list);
            Vector items = ItemList2.itemsOf(this.list);
            int selectedIndex = ItemList2.selectedIndexOf(this.list);
            String item = (String)items.elementAt(selectedIndex);
            String localizedCommand = Localizer.findKey(item);
            screen.onResult(localizedCommand);
        }
    }

    CommandRunner(ItemList2 list) {
        this(list, (byte)0);
    }
}
