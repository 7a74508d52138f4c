/*
 * Dialog callback for a search that found nothing further. On YES it searches again from the start
 * with the editor's saved text, case and wrap options. If that also fails it shows a red not-found
 * warning; otherwise it closes the layer and repaints.
 */
package unnamed;

final class ConfirmNotFoundHandler implements ResultCallback {
   private final TextEditor editor;

   private ConfirmNotFoundHandler(TextEditor editor, byte unused) {
      this.editor = editor;
   }

   public final boolean onResult(Object result) {
      if(Localizer.findKey("YES") == result) {
         if(this.editor.searchFromStart(TextEditor.getSearchText(this.editor), TextEditor.isSearchMatchCase(this.editor), TextEditor.isSearchWrapAround(this.editor)) == null) {
            // Passes itself as the OK button's callback, so the OK_NOT_FOUND answer comes back to
            // this method and closes the layer.
            MessageDialog.show(this.editor.parent, Localizer.findKey("WARNING"), Localizer.findKey("NOT_FOUND") + " \"" + TextEditor.getSearchText(this.editor) + "\"", "\"" + TextEditor.getSearchText(this.editor) + "\"", 16711680, new SoftKeyItem(Localizer.findKey("OK_NOT_FOUND"), null, this.editor.parent, this));
         } else {
            this.editor.parent.onLayerDone();
            this.editor.parent.refresh();
         }
      } else if(Localizer.findKey("NO") == result || Localizer.findKey("OK_NOT_FOUND") == result) {
         this.editor.parent.onLayerDone();
         this.editor.parent.refresh();
      }

      // Returns true for every result, including one matched by neither branch, which leaves the
      // layer open.
      return true;
   }

   ConfirmNotFoundHandler(TextEditor editor) {
      this(editor, (byte)0);
   }
}
