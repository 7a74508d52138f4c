/*
 * Delivers a ListPanel's selected item as its localized key: the screen's TextEditor gets it
 * first, and only when there is no editor or it returns false does targetScreen.select receive it.
 */
package unnamed;

final class SelectTask implements Runnable {
    private final ListPanel listPanel;

    SelectTask(ListPanel p_listPanel) {
        listPanel = p_listPanel;
    }

    public final void run() {
        boolean isTextEditorShown = false;
        TextEditor textEditor = ((Widget)listPanel).screen.getEditor();
        if (textEditor != null) {
            isTextEditorShown = textEditor.handle((Object) Localizer.getKey((String) listPanel.items.elementAt(listPanel.selectedIndex)));
        }
        if (!isTextEditorShown) {
            listPanel.targetScreen.select(Localizer.getKey((String) listPanel.items.elementAt(listPanel.selectedIndex)));
        }
    }
}
