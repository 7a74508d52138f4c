/*
 * Inbox folder screen that shows the mail list under a FolderIcon header and turns new-mail counts
 * and stored errors into alerts. addPoints adds each batch to the shared ScreenManager.points
 * counter and takes a max-id snapshot on the first non-empty batch. It then adds the rows to the
 * list and calls refreshAlerts. refreshAlerts reports a pending ScreenManager.lastException first,
 * and only otherwise shows the new-mail dialog. Both wait until no layer is open, and refresh and
 * dismissTransient run refreshAlerts again so a deferred alert appears later. The static helpers
 * read or reset this shared state from outside an instance.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

public final class InboxScreen extends MailScreen implements VectorFilter {
   private CommandListener listener = new CommandListener(this);
   private Semaphore alertLock;
   private boolean wasMinimized = false;
   private int lastNewMailCount = 0;
   /**
    * Static, so the list position survives building a new InboxScreen. setCurrent replaces it, and
    * the count constructor writes into it.
    */
   private static ViewState viewState = new ViewState();
   private static String[] contextualCommands;
   private static String[] menuCommands;

   public InboxScreen() {
      this.folderName = "Inbox";
      this.buildScreen();
   }

   static {
      String[] allMenuCommands = new String[]{"SEARCH", "REFRESH", "NEXT_PAGE", "PREVIOUS_PAGE", "LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION", "ABOUT", "MONITORIZE", "HELP", "EXIT"};
      // accept copies contextualCommands in order and keeps only the first entry while the list is
      // empty, so NEW_MAIL must stay at index 0.
      contextualCommands = new String[]{"NEW_MAIL", "READ", "REPLY", "REPLY_ALL", "FORWARD", "DELETE_EMAIL_LIST", "MARK_UNMARK", "MARK_ALL", "UNMARK_ALL"};
      menuCommands = new String[]{"SEARCH", "REFRESH", "NEXT_PAGE", "PREVIOUS_PAGE", "LAST_PAGE", "FIRST_PAGE", "ACCOUNT_INFO", "CONFIGURATION", "ABOUT", "MONITORIZE", "EXIT"};
   }

   public InboxScreen(int count) {
      this.folderName = "Inbox";
      // The count is written into the shared view state before buildScreen passes that state to
      // the list.
      viewState.count = count;
      this.buildScreen();
   }

   public final void addPoints(int count) {
      // The flag makes the next alert offer SHOW_NEW_EMAILS and LATER instead of CONTINUE. It
      // stays set until clearMinimizedFlag runs.
      if(Midlet.getInstance().isMinimized()) {
         this.wasMinimized = true;
      }

      ScreenManager.points += count;
      // The snapshot is taken only while it is -1 and the batch is non-empty; resetLastFetch sets
      // it back to -1. getInbox is called before getMaxId.
      if(ScreenManager.maxIdSnapshot == -1L && count > 0) {
         MessageStore2.getInbox();
         ScreenManager.maxIdSnapshot = MessageStore2.getMaxId();
      }

      if(ScreenManager.mainCanvas.hidden) {
         ScreenManager.mainCanvas.hide();
      }

      // Only this batch's count goes to the list here, whereas refresh passes the whole
      // accumulated ScreenManager.points.
      this.listScreen.addItemsAndSelect(count, ScreenManager.maxIdSnapshot, false);
      this.setLayoutDirty();
      this.refreshAlerts();
      ScreenManager.mainCanvas.show();
      this.requestRedraw();
   }

   public final void setException(CodedException error) {
      super.setException(error);
      // An error brings a minimized app back to the front, whereas new mail only records the flag.
      if(Midlet.getInstance().isMinimized()) {
         Midlet.getInstance().maximizeApp();
      }

   }

   public final void returnTo(ViewState viewState) {
      selectFolder(this, viewState);
   }

   public final void onSelect(ViewState viewState) {
      openDrafts(viewState);
   }

   public final void showNewMailAlert(int count, boolean offerShow) {
      // The lock is taken first and released in finally, including on the early return.
      // lastNewMailCount is updated even when no dialog is shown.
      this.alertLock.acquire();
      this.lastNewMailCount = count;

      try {
         // A zero count shows nothing while earlier mail is still counted. With no mail counted at
         // all, the user sees YOU_DONT_HAVE.
         if(count == 0 && ScreenManager.points > 0) {
            return;
         }

         StringBuffer text = new StringBuffer(100);
         // Example: count 3 gives YOU_HAVE, 3 and EMAILS, joined by spaces and ending in ". ";
         // count 1 uses EMAIL instead.
         if(count > 0) {
            text.append(Localizer.findKey("YOU_HAVE"));
            text.append(" ");
            text.append(count);
            text.append(" ");
            text.append(Localizer.findKey(count > 1?"EMAILS":"EMAIL"));
            text.append(". ");
         } else {
            text.append(Localizer.findKey("YOU_DONT_HAVE"));
            text.append(". ");
         }

         String countText = String.valueOf(count);
         this.listener.unreadCount = count;
         if(offerShow) {
            MessageDialog.show(this, Localizer.findKey("NEW_MESSAGE"), text.toString(), countText, 5880875, new SoftKeyItem(Localizer.findKey("SHOW_NEW_EMAILS"), Localizer.findKey("LATER"), this, this.listener));
         } else {
            MessageDialog.show(this, Localizer.findKey("NEW_MESSAGE"), text.toString(), countText, 5880875, new SoftKeyItem(Localizer.findKey("CONTINUE"), (String)null, this, this.listener));
         }
      } finally {
         this.alertLock.release();
      }

   }

   public final void refresh() {
      super.refresh();
      // List and alert work runs only when mail was counted or an error is waiting. It adds the
      // full accumulated count with the same snapshot id.
      if(ScreenManager.points > 0 || ScreenManager.lastException != null) {
         if(ScreenManager.points > 0) {
            this.listScreen.addItemsAndSelect(ScreenManager.points, ScreenManager.maxIdSnapshot, false);
         }

         this.setLayoutDirty();
         this.refreshAlerts();
      }

   }

   private void refreshAlerts() {
      // An error wins over a mail alert. It is cleared before it is reported, so it is shown only
      // once.
      if(ScreenManager.lastException != null && !this.hasLayers()) {
         CodedException e = ScreenManager.lastException;
         ScreenManager.lastException = null;
         DataAdapter.report(e, this);
      } else if(ScreenManager.points > 0 && !this.hasLayers() || ScreenManager.points > this.lastNewMailCount && this.lastNewMailCount > 0) {
         this.showNewMailAlert(ScreenManager.points, this.wasMinimized);
      }

      super.selectDefaultSoftKeys();
   }

   public final void dismissTransient() {
      super.dismissTransient();
      this.refreshAlerts();
   }

   protected final void setCurrent(ViewState state) {
      viewState = state;
   }

   protected final void buildScreen() {
      // Each build creates a new lock with one permit, so only one showNewMailAlert call runs at a
      // time.
      this.alertLock = new Semaphore(1);
      this.store = new MessageStore(this, "Inbox");
      FolderIcon header = new FolderIcon((byte)1);
      this.listScreen = new MailListScreen(this.store, new GetEmailAction(this), new ConfirmDeleteAction(this), false, 16777215, viewState);
      // The same header item serves as the list's page label and is also added as the row above
      // the list.
      this.listScreen.setPageLabel(header);
      MailCommandHandler commandHandler = new MailCommandHandler(this);
      this.setSoftKeys(new SoftKeyItem(Localizer.findKey("MENU"), Localizer.findKey("CONTEXTUAL_EMAIL_MENU"), menuCommands, contextualCommands, this, commandHandler, this));
      this.addItem(header);
      this.newRow();
      this.addItem(this.listScreen);
      this.computeContentHeight();
   }

   /**
    * Called for the contextual menu each time it opens: while the list is empty it offers only
    * NEW_MAIL.
    */
   public final boolean accept(Vector items) {
      items.removeAllElements();
      int count = this.listScreen.getItemCount() > 0 ? contextualCommands.length : 1;
      for(int i = 0; i < count; ++i) {
         items.addElement(contextualCommands[i]);
      }

      return true;
   }

   /**
    * Static accessors that expose the alert lock and reset the shared counters; each setter
    * returns the value it just stored.
    */
   static Semaphore getAlertLock(InboxScreen screen) {
      return screen.alertLock;
   }

   static int resetPoints() {
      ScreenManager.points = 0;
      return 0;
   }

   static int resetLastCount(InboxScreen screen) {
      screen.lastNewMailCount = 0;
      return 0;
   }

   static boolean clearMinimizedFlag(InboxScreen screen) {
      return screen.wasMinimized = false;
   }

   static long resetLastFetch() {
      ScreenManager.maxIdSnapshot = -1L;
      return -1L;
   }

   static int setPoints(int v) {
      ScreenManager.points = v;
      return v;
   }

}
