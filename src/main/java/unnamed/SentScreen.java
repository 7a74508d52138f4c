package unnamed;

public final class SentScreen extends MailFolderScreen {
   /**
    * Shared by all Sent screens and replaced whenever prepare runs.
    */
   private static CacheState state = new CacheState();
   private static String[] contextItems = new String[]{"NEW_MAIL", "READ", "REPLY", "REPLY_ALL", "FORWARD", "DELETE_EMAIL", "MARK_UNMARK", "MARK_ALL", "UNMARK_ALL", "DELETE_MARKED_EMAIL"};
   private static final String[] menuItems = new String[]{"NEXT_PAGE", "PREVIOUS_PAGE", "LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION", "ABOUT", "MONITORIZE", "EXIT"};

   static {
      String[] fullMenuItems = new String[]{"NEXT_PAGE", "PREVIOUS_PAGE", "LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION", "ABOUT", "MONITORIZE", "HELP", "EXIT"};
   }

   public SentScreen() {
      this.folderName = "Sent";
      SentScreen screen = this;
      screen.source = new MessageSource(screen, "Sent");
      FolderIcon icon = new FolderIcon((byte)0);
      screen.list = new EmailListScreen2(screen.source, new FetchEmailCommand(screen), new DeleteConfirm(screen), true, 16121855, state);
      screen.list.header = icon;
      screen.add(new ChoiceField(Localization.get("MENU"), Localization.get("CONTEXTUAL_EMAIL_MENU"), menuItems, contextItems, screen, new CommandHandler(screen)));
      screen.add(icon);
      screen.addDefaultRow();
      screen.add(screen.list);
      screen.computeContentHeight();
   }

   /**
    * Stores the folder index in state.version. LoginScreen passes the Sent folder id here, and
    * getCurrentScreen returns it.
    */
   public static void setSelectedIndex(int index) {
      state.version = index;
   }

   public static int getCurrentScreen() {
      return state.version;
   }

   /**
    * The target folder is opened before the Sent store is closed.
    */
   public final void goOutbox(CacheState cacheState) {
      this.openOutbox(cacheState);
      MessageStore.closeSent();
   }

   public final void handleCommand(CacheState cacheState) {
      this.openInbox(cacheState);
      MessageStore.closeSent();
   }

   protected final void prepare(CacheState cacheState) {
      state = cacheState;
   }
}
