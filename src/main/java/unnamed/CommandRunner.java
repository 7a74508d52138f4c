package unnamed;

import java.util.Vector;

final class CommandRunner implements Runnable {
    private final ItemList2 list;

    private CommandRunner(ItemList2 list, byte dummy) {
        this.list = list;
    }

    /**
     * Offers the selected item's localized command to the host's editor first. If no editor exists
     * or it declines, the list's screen shows the command. The selected index must lie within
     * items.
     */
    public final void run() {
        boolean handled = false;
        TextEditor editor = ((FormItem)this.list).host.getEditor();
        if (editor != null) {
            Vector items = ItemList2.getItems(this.list);
            int selectedIndex = ItemList2.getSelectedIndex(this.list);
            String item = (String)items.elementAt(selectedIndex);
            String localizedCommand = Localizer.lookup(item);
            handled = editor.handleCommand((Object)localizedCommand);
        }
        if (!handled) {
            ScreenManager screen = ItemList2.getScreen(this.list);
            Vector items = ItemList2.getItems(this.list);
            int selectedIndex = ItemList2.getSelectedIndex(this.list);
            String item = (String)items.elementAt(selectedIndex);
            String localizedCommand = Localizer.lookup(item);
            screen.show(localizedCommand);
        }
    }

    CommandRunner(ItemList2 list) {
        this(list, (byte)0);
    }
}
