package unnamed;

/**
 * Clears the icon cache, restarts the progress display for fetching emails, reads the list's
 * page, then refreshes the mail screen.
 */
final class EmailFetchTask implements Runnable {
   private ScreenManager screen;
   private final MailScreen mailScreen;

   public EmailFetchTask(MailScreen mailScreen, ScreenManager screen) {
      this.mailScreen = mailScreen;
      this.screen = screen;
   }

   public final void run() {
      try {
         TransferProgress progress = TransferProgress.getInstance();
         SyncClient client = SyncClient.getInstance();
         IconCache.getInstance().initToolbarButtons();
         progress.restart(client, "GET_EMAILS_MSG", this.screen);
         this.mailScreen.getList().reloadItems();
         TransferProgress.getInstance().cancel();
         this.mailScreen.refresh();
      } catch (Throwable e) {
         DataAdapter.report(e, this.screen);
      }
   }
}
