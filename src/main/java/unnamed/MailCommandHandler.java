/*
 * Carries out menu commands for a mail screen: composing, reading, replying to or forwarding the
 * selected message, paging and marking the list, refreshing the inbox, showing account, help and
 * about screens, and playing voice mail attachments. onResult compares the command with each
 * localized key in turn and runs the first match; anything else opens an exit confirmation.
 * Network steps sit between a TransferProgress restart and cancel around the SyncClient call.
 * Every Throwable goes to DataAdapter.report, and the method returns true on every path.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

/**
 * Commands are matched by identity against Localizer.get results, so command must be the very
 * String that get returns. Anything unmatched asks to exit.
 */
public class MailCommandHandler implements ResultCallback {
    protected MailScreen screen;

    public MailCommandHandler(MailScreen screen) {
        this.screen = screen;
    }

    public boolean onResult(Object command) {
        try {
            // Client and selection are fetched before dispatch for every command; the selection
            // can be null, which the message commands check before use.
            SyncClient client = SyncClient.getInstance();
            EmailMessage message = this.screen.getList().getSelectedItem();
            if (Localizer.findKey("NEW_MAIL") == command) {
                ComposeScreen.compose(this.screen).show();
            } else if (Localizer.findKey("READ") == command) {
                // READ opens the selected message only when the list is not on its last page; on
                // the last page it opens help instead, even with an empty list.
                if (this.screen.getList().getItemCount() > 0 && message != null && !this.screen.getList().isAtLastPage()) {
                    this.screen.onLayerDone();
                    new GetEmailAction(this.screen).execute(message);
                } else if (this.screen.getList().isAtLastPage()) {
                    MailListScreen.openHelp();
                }
            } else if (Localizer.findKey("REPLY") == command) {
                if (this.screen.getList().getItemCount() > 0 && message != null) {
                    // The full body is downloaded under the progress display, which is cancelled
                    // before ComposeScreen.open gets the message and a mode byte: 1 here, 4 for
                    // REPLY_ALL, 2 for FORWARD.
                    TransferProgress.getInstance().restart(client, "GET_EMAIL_MSG", this.screen);
                    client.downloadBody(message, true);
                    TransferProgress.getInstance().cancel();
                    ComposeScreen.open(this.screen, message, (byte) 1).show();
                }
            } else if (Localizer.findKey("REPLY_ALL") == command) {
                if (this.screen.getList().getItemCount() > 0 && message != null) {
                    TransferProgress.getInstance().restart(client, "GET_EMAIL_MSG", this.screen);
                    client.downloadBody(message, true);
                    TransferProgress.getInstance().cancel();
                    ComposeScreen.open(this.screen, message, (byte) 4).show();
                }
            } else if (Localizer.findKey("FORWARD") == command) {
                if (this.screen.getList().getItemCount() > 0 && message != null) {
                    TransferProgress.getInstance().restart(client, "GET_EMAIL_MSG", this.screen);
                    client.downloadBody(message, true);
                    TransferProgress.getInstance().cancel();
                    ComposeScreen.open(this.screen, message, (byte) 2).show();
                }
            } else if (Localizer.findKey("DELETE_EMAIL_LIST") == command) {
                this.screen.getList().runSelectedAction();
            } else if (Localizer.findKey("MONITORIZE") == command) {
                Midlet.getInstance().minimize();
            } else if (Localizer.findKey("NEXT_PAGE") == command) {
                this.screen.getList().nextPage();
            } else if (Localizer.findKey("PREVIOUS_PAGE") == command) {
                this.screen.getList().previousPage();
            } else if (Localizer.findKey("LAST_PAGE") == command) {
                this.screen.getList().lastPage();
            } else if (Localizer.findKey("FIRST_PAGE") == command) {
                this.screen.getList().firstPage();
            } else if (Localizer.findKey("CONFIGURATION") == command) {
                new MailSettingsForm(this.screen).show();
            } else if (Localizer.findKey("REFRESH") == command) {
                TransferProgress.getInstance().restart(client, "CHECK_NEW_MAILS_MSG", this.screen);
                try {
                    // Queued operations are sent before polling; any failure there is swallowed so
                    // the refresh still polls.
                    if (PendingOperationStore.getInstance().size() > 0) {
                        PendingOperationStore.getInstance().processAll(client);
                    }
                } catch (Exception e) {
                }
                int errorCode = 0;
                boolean done = false;
                // poll until the server reports a result or asks for a long wait
                while (!done) {
                    ListCursor syncResult = client.getCursor(0);
                    // Stops when the cursor is expired, selected exceeds 25, or count is positive,
                    // and count becomes the result. Otherwise it sleeps selected + 4 seconds, e.g.
                    // selected 3 waits 7000 ms before polling again.
                    if ((syncResult.expired || (!syncResult.expired && syncResult.selected > 25)) || syncResult.count > 0) {
                        errorCode = syncResult.count;
                        done = true;
                    } else {
                        Thread.sleep((syncResult.selected + 4) * 1000);
                    }
                }
                if (errorCode > 0) {
                    // A positive count is passed to syncInbox before the progress display is
                    // cancelled.
                    Connection2.get().syncInbox(errorCode, client);
                    TransferProgress.getInstance().cancel();
                } else {
                    TransferProgress.getInstance().cancel();
                    // With no new mail the screen must be an InboxScreen, or the
                    // ClassCastException reaches the Throwable handler. getInbox opens the inbox
                    // store if it is not open yet, and the alert is shown with a count of 0.
                    InboxScreen inboxScreen = (InboxScreen) this.screen;
                    MessageStore2.getInbox();
                    inboxScreen.showNewMailAlert(errorCode, false);
                }
                // Soft keys are restored after both refresh outcomes.
                ScreenManager.getCurrent().selectDefaultSoftKeys();
            } else if (Localizer.findKey("ACCOUNT_INFO") == command) {
                TransferProgress.getInstance().restart(client, "GETTING_INFO", this.screen);
                // The returned array must hold at least two entries, passed to BandwidthScreen in
                // order.
                String[] accountInfo = client.getAccountInfo();
                TransferProgress.getInstance().cancel();
                new BandwidthScreen(this.screen, accountInfo[0], accountInfo[1]).show();
            } else if (Localizer.findKey("MARK_ALL") == command) {
                this.screen.getList().selectAll();
            } else if (Localizer.findKey("UNMARK_ALL") == command) {
                this.screen.getList().deselectAll();
            } else if (Localizer.findKey("MARK_UNMARK") == command) {
                if (this.screen.getList().getItemCount() > 0) {
                    this.screen.getList().toggleSelection();
                }
            } else if (Localizer.findKey("FORCE_OUTBOX") == command) {
                TransferProgress.getInstance().restart(client, "SEND_MSG", this.screen);
                OutboxSender.send(true);
                TransferProgress.getInstance().cancel();
            } else if (Localizer.findKey("SEARCH") == command) {
                this.screen.showDialog(new SearchScreen(this.screen, this.screen));
            } else if (Localizer.findKey("ABOUT") == command) {
                new AlertScreen(this.screen, Localizer.findKey("ABOUT_BODY")).show();
            } else if (Localizer.findKey("HELP") == command) {
                String body = Localizer.findKey("HELP_BODY");
                String connectionText = Localizer.findKey("CONNECTION_TEXT2");
                // The connection text is appended after a separator line only when it is present
                // and non-empty.
                if (connectionText != null && connectionText.length() > 0) {
                    body = new StringBuffer().append(body).append("\n\n\n------------------------------\n\n").append(connectionText).toString();
                }
                new AlertScreen(this.screen, body).show();
            } else if (Localizer.findKey("LISTEN") == command) {
                if (this.screen.getList().getItemCount() > 0 && message != null) {
                    this.screen.onLayerDone();
                    TransferProgress.getInstance().restart(client, "GET_EMAIL_MSG", this.screen);
                    client.downloadBody(message, true);
                    TransferProgress.getInstance().cancel();
                    TextEditor editor = ActionHandler.newEditor(ScreenManager.getScreenWidth());
                    editor.loadText(message.body);
                    Vector items = editor.collectItems();
                    // Playback state is released before the loop, and the loop ends early once the
                    // player reports suspended, so later voice mails are skipped.
                    AudioPlayer.getInstance().release();
                    int size = items.size();
                    int i = 0;
                    while (i < size && !AudioPlayer.getInstance().isSuspended()) {
                        // Every collected item is treated as an AttachmentItem; only those marked
                        // as voice mail are played, in document order, under the message id.
                        AttachmentItem attachmentItem = (AttachmentItem) items.elementAt(i);
                        if (attachmentItem.isVoiceMail()) {
                            attachmentItem.playVoiceMail(this.screen, message.id);
                        }
                        i++;
                    }
                }
            } else {
                // Unmatched commands, null included, ask for exit confirmation; the YES/NO soft
                // key item carries an ExitAction for this screen.
                MessageDialog.show(this.screen, Localizer.findKey("CONFIRMATION"), Localizer.findKey("EXIT_CONFIRMATION"),
                        Localizer.findKey("EXIT_CONFIRMATION_VERB"), 16711680,
                        new SoftKeyItem(Localizer.findKey("YES"), Localizer.findKey("NO"), this.screen, new ExitAction(this.screen)));
            }
        } catch (Throwable th) {
            // Errors as well as exceptions are reported to the screen rather than thrown, and true
            // is still returned.
            DataAdapter.report(th, this.screen);
        }
        return true;
    }
}
