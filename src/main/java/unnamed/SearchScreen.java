/*
 * A search dialog with a text field and a sort-by-size checkbox, laid out in an inner
 * ScreenManager that is painted in drawText and receives every key event. Pressing Search puts the
 * typed term into all three text slots of a MailHeader filter and searches the account through
 * SyncClient while progress is shown. It opens a SearchResultsScreen when anything matched and
 * otherwise shows a warning. Cancel removes the dialog and refreshes the parent.
 */
package unnamed;

import java.util.Vector;

public final class SearchScreen extends DialogPanel implements ResultCallback {
   private EditField searchField;
   private CheckBox sortBySize;
   private SoftKeyItem buttons;
   private ScreenManager layout;
   private MailScreen mailScreen;

   public SearchScreen(MailScreen parent, MailScreen mailScreen) {
      // Two thirds of the screen height, but never under 68; for example, a 320-pixel screen gives
      // 213.
      super((short) Math.max(2 * Screen.height / 3, 68));
      this.setFont(Fonts.boldSmall());
      this.setParent(parent);
      this.title = Localizer.findKey("SEARCH");
      this.mailScreen = mailScreen;
      // The field is 20 pixels narrower than the parent screen.
      this.searchField = ActionHandler.newCompactSingleField(Fonts.getDefaultFont(), WordPredictor.getInstance(), (short) (this.parent.screenWidth - 20));
      this.sortBySize = new CheckBox(Localizer.findKey("SEARCH_SORT_BY_SIZE"));
      this.sortBySize.color = 0;
      TextElement searchLabel = new TextElement(Localizer.findKey("SEARCH_LABEL"), this.searchField.getWidth());
      searchLabel.alignment = 20;
      searchLabel.setFont(Fonts.getFontForSize());
      searchLabel.highlightColor = 0xffffff;
      searchLabel.borderColor = 0xffffff;
      this.layout = new ScreenManager();
      // The same SoftKeyItem goes to the dialog and to the layout, so both handle and draw the
      // same buttons.
      this.buttons = new SoftKeyItem(Localizer.findKey("SEARCH"), Localizer.findKey("CANCEL"), this.layout, this);
      this.setSoftKeys(this.buttons);
      this.layout.setSoftKeys(this.buttons);
      this.layout.addItem(searchLabel);
      this.layout.newRow();
      this.layout.addItem(new Spacer((short) 1, (short) 15));
      this.layout.newRow();
      this.layout.addItem(this.searchField);
      this.layout.newRow();
      this.layout.addItem(new Spacer((short) 1, (short) 15));
      this.layout.newRow();
      this.layout.addItem(new Spacer((short) 1, (short) 15));
      this.layout.addItem(this.sortBySize);
      this.layout.setParent(this.parent);
   }

   public final boolean onResult(Object data) {
      // Compared by reference, so this matches only when data is the same object that findKey
      // returns.
      if (Localizer.findKey("SEARCH") == data) {
         SyncClient sync = SyncClient.getInstance();
         TransferProgress.getInstance().restart(sync, "GET_EMAILS_MSG", this.parent);
         try {
            String search = this.searchField.documentText();
            String sort = this.sortBySize.checked ? "size_sort" : null;
            // The fourth argument is "size_sort" when the box is checked and null otherwise.
            MailHeader filter = new MailHeader(search, search, search, sort);
            Vector results = new Vector();
            // Asks for the range 0 to the cached total minus one; matches are added to results and
            // the count is returned.
            int count = sync.searchMessages(this.mailScreen.getAccount(), filter, 0, MailScreen.fetchCachedTotal() - 1, results);
            if (count > 0) {
               (new SearchResultsScreen(this.mailScreen, filter, results, count)).refresh();
               TransferProgress.getInstance().cancel();
               return true;
            }
            TransferProgress.getInstance().cancel();
            MessageDialog.show(this.parent, Localizer.findKey("WARNING"), Localizer.findKey("NO_MATCHES"));
         } catch (Throwable err) {
            // Errors are reported against the parent screen, and progress is not cancelled on this
            // path.
            DataAdapter.report(err, this.parent);
            return true;
         }
      } else if (Localizer.findKey("CANCEL") == data) {
         this.removeFromScreen();
         this.parent.refresh();
      }

      // Returns true in every case, so the event is always treated as handled.
      return true;
   }

   protected final String getMessage() {
      return "";
   }

   protected final void drawText(GraphicsContext g, String title, short padding, short toolbarHeight) {
      // The layout starts 10 pixels below the padding supplied by the caller.
      this.layout.scrollOffset = (short) (padding + 10);
      // Leaves room for the toolbar and for twice the button height.
      this.layout.viewHeight = (short) (this.height - toolbarHeight - (this.buttons.getHeight() << 1));
      this.layout.paint(g);
   }

   protected final boolean handleKeyPressed(int keyCode, int gameAction) {
      this.layout.handleKey(keyCode);
      this.parent.requestRedraw();
      return true;
   }

   protected final boolean handleKeyRepeated(int keyCode, int gameAction) {
      this.layout.handleKeyRepeated(keyCode);
      this.parent.requestRedraw();
      return true;
   }

   protected final boolean handleKeyReleased(int keyCode, int gameAction) {
      this.layout.handleKeyReleased(keyCode);
      this.parent.requestRedraw();
      return true;
   }

   protected final void setBounds(short width, short bottom) {
      this.setWidth(width);
      // 85% of the screen height, capped at 215; for example, a 240-pixel screen gives 204.
      this.setHeight((short) Math.min(215, (short) (Screen.height * 17 / 20)));
      // The dialog sits so that its bottom edge is at bottom.
      this.y = (short) (bottom - this.height);
      // The inner layout takes the dialog's full size, so it must be sized after width and height
      // are set.
      this.layout.setSize(this.width, this.height);
   }
}
