/*
 * Builds the Sent folder screen: a message store for "Sent" feeds a mail list headed by a folder
 * icon, with soft keys carrying the menu and contextual command lists. The list receives the
 * shared view state when built, returnTo switches to the Outbox view and onSelect reopens this
 * folder, each then closing the Sent store through MessageStore2.
 */
package unnamed;

public final class SentForm extends MailScreen {
   /**
    * Shared by all Sent screens and replaced whenever setCurrent runs.
    */
   private static ViewState state = new ViewState();
   private static String[] contextItems = new String[]{"NEW_MAIL", "READ", "REPLY", "REPLY_ALL", "FORWARD", "DELETE_EMAIL_LIST", "MARK_UNMARK", "MARK_ALL", "UNMARK_ALL"};
   private static final String[] menuItems = new String[]{"NEXT_PAGE", "PREVIOUS_PAGE", "LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION", "ABOUT", "MONITORIZE", "EXIT"};

   static {
      String[] fullMenuItems = new String[]{"NEXT_PAGE", "PREVIOUS_PAGE", "LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION", "ABOUT", "MONITORIZE", "HELP", "EXIT"};
   }

   public SentForm() {
      this.folderName = "Sent";
      // The folder name is set before building, since the screen's contents depend on this
      // instance being ready.
      this.buildScreen();
   }

   protected final void buildScreen() {
      this.store = new MessageStore(this, "Sent");
      FolderIcon icon = new FolderIcon((byte)0);
      // Passes whatever state object the shared field holds now; a later setCurrent swaps the
      // field but not this argument.
      this.listScreen = new MailListScreen(this.store, new GetEmailAction(this), new ConfirmDeleteAction(this), true, 16121855, state);
      this.listScreen.setPageLabel(icon);
      this.setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), Localizer.findKey("CONTEXTUAL_EMAIL_MENU"), menuItems, contextItems, this, new MailCommandHandler(this)));
      this.addItem(icon);
      this.newRow();
      this.addItem(this.listScreen);
      // Called last, once the icon, row break and list have all been added.
      this.computeContentHeight();
   }

   /**
    * Stores the number of sent mails in state.count. LoginForm passes the Sent folder's count
    * here, and findNextFocus returns it.
    */
   public static void setCurrentPage(int count) {
      state.count = count;
   }

   public static int findNextFocus() {
      return state.count;
   }

   public final void returnTo(ViewState viewState) {
      this.openOutbox(viewState);
      // The Sent store is closed only after the other view has been opened.
      MessageStore2.closeSent();
   }

   public final void onSelect(ViewState viewState) {
      this.openFolder(this, viewState);
      MessageStore2.closeSent();
   }

   protected final void setCurrent(ViewState viewState) {
      state = viewState;
   }
}
