/*
 * Does two separate jobs. As a Callback bound to an attachment and a screen, it turns the AS_TEXT
 * or AS_IMAGE command into a task queued on SerialRunner. As a set of static helpers, it builds
 * themed text editors, input fields and labels. Field builders check the theme's top bar: without
 * one they build a sized TextEditorScreen with explicit colours, and with one they build a typed
 * TextEditorScreen.
 */
package unnamed;

public final class WidgetFactory implements Callback {
   AttachmentItem item;
   ScreenManager2 screen;

   public WidgetFactory(AttachmentItem item, ScreenManager2 screen) {
      this.item = item;
      this.screen = screen;
   }

   /**
    * The downloader is handed this instance, so it can reach item and screen through it.
    */
   public final void exportAsImage() {
      SerialRunner.enqueue(new AttachmentDownloader(this));
   }

   public final void exportAsText() {
      SerialRunner.enqueue(new AttachmentDownloader2(this));
   }

   /**
    * Commands are matched by identity against the localized keys. Unmatched commands still return
    * true, so every command is reported as handled.
    */
   public final boolean handle(Object command) {
      if(Localizer.findKey("AS_TEXT") == command) {
         this.exportAsText();
      } else if(Localizer.findKey("AS_IMAGE") == command) {
         this.exportAsImage();
      }

      return true;
   }

   public WidgetFactory() {
   }

   public static TextEditor createEditor(short size) {
      TextEditor editor;
      (editor = new TextEditor(size)).setTextColor(16777215);
      editor.setBackColor(16777215);
      editor.setCursorColor(16777215);
      editor.setBorderColor(16777215);
      editor.applyTheme();
      editor.resetLayout();
      editor.resetScroll();
      editor.setWrapping(false);
      return editor;
   }

   public static TextEditorScreen createField(TextRenderer font, WordSuggester suggester, short width) {
      // Requests field type 1, which becomes 0 when the theme has no top bar. Auto-suggest and
      // masking are off, and editing is on.
      return buildField(resolveFieldType((byte)1), font, suggester, false, false, true, width);
   }

   public static TextEditorScreen createField(TextRenderer font, WordSuggester suggester, boolean autoSuggest, boolean masked, boolean editable, short width) {
      // Like the shorter overload but with type 2, and the caller chooses the three flags.
      return buildField(resolveFieldType((byte)2), font, suggester, autoSuggest, masked, editable, width);
   }

   public static TextEditorScreen createFieldWithWidth(TextRenderer font, WordSuggester suggester, boolean autoSuggest, boolean masked, boolean editable, short width, short height) {
      TextEditorScreen field;
      (field = new TextEditorScreen(width, height)).setCursorColor(16777215);
      field.setBackColor(-2856);
      field.setBorderColor(16777215);
      field.applyTheme();
      field.setSingleLine(true);
      field.setTextColor(15712602);
      field.layout();
      field.setRenderer(font);
      field.setEditable(editable);
      field.setMasked(masked);
      field.setSuggester(suggester, autoSuggest);
      // Padding is the font's line height plus 5, so a 12-pixel line gives 17.
      field.setPadding((short)(font.getLineHeight() + 5));
      field.setWidth2((short)4);
      return field;
   }

   public static TextItem createLabel(String key, TextRenderer font, short width) {
      Drawable titleBar;
      // With a title bar image, the label is sized from that image and the width argument is
      // ignored. Without one, createPlainLabel uses the width instead.
      if((titleBar = ThemeImages.getInstance().titleBar) != null) {
         TextItem label;
         (label = new TextItem(Localizer.findKey(key), (short)titleBar.getSize(), titleBar)).borderColor = 9740453;
         label.innerColor = 9740453;
         label.minHeight = 24;
         label.backColor = 16777215;
         label.setFont(font);
         // labelOffset is the line height plus 2, so a 12-pixel font gives 14.
         label.labelOffset = (short)(font.getLineHeight() + 2);
         return label;
      } else {
         return createPlainLabel(key, font, width);
      }
   }

   public static TextItem createPlainLabel(String key, TextRenderer font, short width) {
      TextItem label;
      (label = new TextItem(Localizer.findKey(key), width)).borderColor = -1;
      label.innerColor = -1;
      label.minHeight = 24;
      label.backColor = 0;
      label.setFont(font);
      label.labelOffset = (short)(font.getLineHeight() + 2);
      return label;
   }

   private static TextEditorScreen buildField(byte type, TextRenderer font, WordSuggester suggester, boolean autoSuggest, boolean masked, boolean editable, short width) {
      // Type 0 comes from resolveFieldType when there is no top bar, and the width argument is
      // used for both width and height.
      if(type == 0) {
         return createFieldWithWidth(font, suggester, autoSuggest, masked, editable, width, width);
      } else {
         TextEditorScreen field;
         (field = new TextEditorScreen(type)).applyTheme();
         field.setRenderer(font);
         field.setEditable(editable);
         field.setMasked(masked);
         field.setSuggester(suggester, autoSuggest);
         // Height is one text line plus 2, so a 12-pixel font gives 14.
         field.setHeight(font.getLineHeight() + 2);
         field.setWidth2((short)14);
         return field;
      }
   }

   // Falls back to type 0 when the theme has no top bar
   private static byte resolveFieldType(byte type) {
      return ThemeImages.getInstance().peekTopBar(false) == null?0:type;
   }
}
