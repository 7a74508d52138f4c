/*
 * Dispatches inbox menu selections by comparing the label against Localizer.getKey results with
 * ==, so a label matches only if it is the very object getKey returns. Actions on the selected
 * email, page moves, refresh, account info and dialogs each go to their own collaborators.
 * Blocking calls are wrapped between StatusBar startCheckedOperation and cancel. Any Throwable is
 * passed to CommandHandler2.handle together with the screen.
 */
package unnamed;

import com.quasalio.Midlet;

/** Handles menu events for the inbox */
public class CommandHandler implements Callback {
  
  /** Target screen of this handler */
  protected MailFolderScreen screen;
  
  public CommandHandler(MailFolderScreen target) {
    screen = target;
  }
  
  public boolean handleCommand(Object label) {
    try {
      MailClient app = MailClient.getInstance();
      if (Localizer.getKey("NEW_MAIL") == label) {
        MessageComposer.create(screen).show();
      } else if (Localizer.getKey("READ") == label) {
        // Actions on a selected email run only when previousFocusable() is positive; otherwise the
        // label is ignored but still reported as handled.
        if(screen.previousFocusable() > 0){
          screen.closeMenu();
          new FetchEmailCommand(screen).execute(screen.getEmailList().getSelectedEmail());
        }
      } else if (Localizer.getKey("REPLY") == label) {
        if(screen.previousFocusable() > 0){
          EmailMessage em = screen.getEmailList().getSelectedEmail();
          // The body is loaded before the composer opens. If loading throws, cancel is skipped and
          // the Throwable reaches the outer catch.
          StatusBar.getInstance().startCheckedOperation(app,"GET_EMAIL_MSG",screen);
          app.loadMessageBody(em,true);
          StatusBar.getInstance().cancel();
          MessageComposer.create(screen,em,(byte) 1).show(); // reply
        }
      } else if (Localizer.getKey("REPLY_ALL") == label) {
        if(screen.previousFocusable() > 0){
          EmailMessage em = screen.getEmailList().getSelectedEmail();
          StatusBar.getInstance().startCheckedOperation(app,"GET_EMAIL_MSG",screen);
          app.loadMessageBody(em,true);
          StatusBar.getInstance().cancel();
          MessageComposer.create(screen,em,(byte) 4).show(); // reply to all
        }
      } else if (Localizer.getKey("FORWARD") == label) {
        if(screen.previousFocusable() > 0){
          EmailMessage em = screen.getEmailList().getSelectedEmail();
          StatusBar.getInstance().startCheckedOperation(app,"GET_EMAIL_MSG",screen);
          app.loadMessageBody(em,true);
          StatusBar.getInstance().cancel();
          MessageComposer.create(screen,em,(byte) 2).show(); // forward
        }
      } else if (Localizer.getKey("DELETE_EMAIL") == label) {
        if(screen.previousFocusable() > 0){
          screen.getEmailList().forwardCurrent();
        }
      } else if (Localizer.getKey("DELETE_MARKED_EMAIL") == label) {
        screen.getEmailList().forwardMarked();
      } else if (Localizer.getKey("MONITORIZE") == label) {
        Midlet.getInstance().minimize();
      } else if (Localizer.getKey("NEXT_PAGE") == label) {
        screen.getEmailList().nextPage();
      } else if (Localizer.getKey("PREVIOUS_PAGE") == label) {
        screen.getEmailList().goToPreviousPage();
      } else if (Localizer.getKey("LAST_PAGE") == label) {
        EmailListScreen2 currInbox = screen.getEmailList();
        int currPage = currInbox.getCurrentPage();
        int maxPage = currInbox.getPageCount();
        
        if (currPage < maxPage) {
          // goToPage takes an item offset, not a page number: with 5 pages of 20 items it jumps to
          // offset 80. The comparisons here and against 1 below suggest page numbers start at 1.
          currInbox.goToPage((maxPage - 1) * currInbox.pageSize);
        }
      } else if (Localizer.getKey("FIRST_PAGE") == label) {
        EmailListScreen2 currInbox = screen.getEmailList();
        if (currInbox.getCurrentPage() > 1){
          currInbox.goToPage(0);
        }
      } else if (Localizer.getKey("CONFIGURATION") == label) {
        new PushSettingsForm(screen).show();
      } else if (Localizer.getKey("REFRESH") == label) {
        StatusBar.getInstance().startCheckedOperation(app,"CHECK_NEW_MAILS_MSG",screen);
        
        // Queued operations are flushed first. Their failures are swallowed so the status check
        // still runs.
        try{ if (PendingOperationStore.getInstance().pendingCount()>0) PendingOperationStore.getInstance().flush(app); }catch(Exception e){}
        
        int newMailCount = 0;
        boolean foundStatus = false;
        // Polls until the status is ready or selectedIndex passes 25. Between tries it sleeps
        // (selectedIndex + 4) seconds on this thread, for example 4 s when selectedIndex is 0.
        while (!foundStatus) {
          ListCursor ck = app.checkStatus(0);
          if (ck.ready || ck.selectedIndex > 25){
            foundStatus = true;
            newMailCount = ck.count;
          } else {
            // sleep a while and try again
            Thread.sleep((ck.selectedIndex+4) * 1000);
          }
        }
        
        if (newMailCount > 0) {
          SyncScheduler.getInstance().syncNow(newMailCount,app);
          StatusBar.getInstance().cancel();
        } else {
          StatusBar.getInstance().cancel();
          // This branch needs screen to be an InboxScreen; any other type throws
          // ClassCastException, which the outer catch handles.
          InboxScreen cb = (InboxScreen)screen;
          MessageStore.resetCache();
          cb.refresh(newMailCount,false);
        }
        // The menu is reset after both outcomes of the refresh.
        ScreenManager2.getInstance().fireMenuReset();
      } else if (Localizer.getKey("ACCOUNT_INFO") == label) {
        StatusBar.getInstance().startCheckedOperation(app,"GETTING_INFO",screen);
        // getLoginInfo must return at least two entries, which are passed on as the screen's two
        // texts.
        String[] info = app.getLoginInfo();
        StatusBar.getInstance().cancel();
        new DataUsageScreen(screen,info[0],info[1]).show();
      } else if (Localizer.getKey("MARK_ALL") == label) {
        screen.getEmailList().markAll();
      } else if (Localizer.getKey("UNMARK_ALL") == label) {
        screen.getEmailList().unmarkAll();
      } else if (Localizer.getKey("MARK_UNMARK") == label) {
        if(screen.previousFocusable() > 0){
          screen.getEmailList().toggleMark();
        }
      } else if (Localizer.getKey("FORCE_OUTBOX") == label) {
        StatusBar.getInstance().startCheckedOperation(app,"SEND_MSG",screen);
        OutboxSender.sendNow(true);
        StatusBar.getInstance().cancel();
      } else if (Localizer.getKey("SEARCH") == label) {
        new EmailSearchScreen(screen,screen).open();
      } else if (Localizer.getKey("ABOUT") == label) {
        new MessageDialog2(screen,Localizer.getKey("ABOUT_BODY")).show();
      } else if (Localizer.getKey("HELP") == label) {
        String txt = Localizer.getKey("HELP_BODY");
        String conn = Localizer.getKey("CONNECTION_TEXT2");
        // The connection text and its separator are appended only when that text is present and
        // non-empty.
        if(conn != null && conn.length()>0){
          txt = txt +"\n\n"+"\n"+ "------------------------------"+"\n\n";
          txt = txt + conn;
        }
        new MessageDialog2(screen,txt).show();
      } else {
        // Any label not matched above, including exit, ends up here and asks for exit
        // confirmation.
        MessageDialog.show(screen,Localizer.getKey("CONFIRMATION"),Localizer.getKey("EXIT_CONFIRMATION"), Localizer.getKey("EXIT_CONFIRMATION_VERB"), 16711680, new ChoiceField(Localizer.getKey("YES"), Localizer.getKey("NO"), screen, new ExitConfirmListener2(screen)));
      }
    } catch (Throwable any) {
      CommandHandler2.handle(any, screen);
    }
    return true; // always handled
  }
}
