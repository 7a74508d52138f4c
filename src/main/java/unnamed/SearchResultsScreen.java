/*
 * Shows a page of search results as a mail screen for the account of the screen it was opened
 * from. The constructor builds a message source from that account and the search filter. It then
 * creates a MailListScreen preloaded with the results and the total count, and lays out the folder
 * icon, the list and a soft-key menu. refreshResults pushes new results into both the parent's
 * list and this list. setCurrent, returnTo and onSelect do nothing here.
 */
package unnamed;

import java.util.Vector;

public final class SearchResultsScreen extends MailScreen {
   private MailScreen parentScreen = null;
   /**
    * Shared by every instance and passed, together with the menu item keys, to SoftKeyItem in
    * buildScreen.
    */
   private static String[] commandNames = new String[]{"NEW_MAIL", "READ", "REPLY", "REPLY_ALL", "FORWARD", "DELETE_EMAIL_LIST", "MARK_UNMARK", "MARK_ALL", "UNMARK_ALL"};

   public SearchResultsScreen(MailScreen parent, MailHeader filter, Vector results, int total) {
      this.parentScreen = parent;
      GetEmailAction openAction = new GetEmailAction(this);
      ConfirmDeleteAction deleteAction = new ConfirmDeleteAction(this);
      // The source must exist before the list screen, which receives it in its constructor.
      this.store = new EmailMessageSource(this, this.parentScreen.getAccount(), filter);
      ViewState state = new ViewState();
      // The count is the total reported by the search, not results.size().
      state.count = total;
      super.listScreen = new MailListScreen(this.store, openAction, deleteAction, false, 0xffffff, state);
      super.listScreen.setItems(results);
      // Needs listScreen already assigned, because it adds that list to the layout.
      this.buildScreen();
   }

   public final void refreshResults(Vector results) {
      this.parentScreen.getList().refreshItems(results);
      super.listScreen.refreshItems(results);
   }

   protected final void setCurrent(ViewState state) {
   }

   protected final void buildScreen() {
      FolderIcon icon = new FolderIcon((byte) 4);
      super.listScreen.setPageLabel(icon);
      // The handler receives both this screen and the parent, so menu commands can act on either.
      MailListCommands handler = new MailListCommands(this, this.parentScreen);
      String title = Localizer.findKey("CONTEXTUAL_EMAIL_MENU");
      String[] menuItems = new String[]{
            "BACK",
            "SEARCH",
            "NEXT_PAGE",
            "PREVIOUS_PAGE",
            "LAST_PAGE",
            "FIRST_PAGE",
            "ACCOUNT_INFO",
            "CONFIGURATION",
            "ABOUT",
            "MONITORIZE",
            "EXIT"
      };
      this.setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), title, menuItems, commandNames, this, handler));
      // The icon goes into the list and into this screen; the content height is computed only
      // after everything has been added.
      this.addItem(icon);
      this.newRow();
      this.addItem(super.listScreen);
      this.computeContentHeight();
   }

   public final AttachmentHolder getMessageSource() {
      return this.store;
   }

   public final void returnTo(ViewState state) {
   }

   public final void onSelect(ViewState state) {
   }
}
