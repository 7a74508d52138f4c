package unnamed;

import com.quasalio.Midlet;

final class CommandListener implements ResultCallback {

    int unreadCount;
    private final InboxScreen ctx;

    @Override
    public final boolean onResult(final Object result) {
        // Holds the screen's semaphore for the whole outcome; the finally block releases it even
        // if a step throws.
        InboxScreen.semaphoreOf(ctx).acquire();
        try {
            // Compares by reference, so result must be the very String object the localizer
            // returned.
            if (Localizer.localize("SHOW_NEW_EMAILS") == result ||
                Localizer.localize("CONTINUE") == result) {
                InboxScreen.findNextFocus();
                InboxScreen.updateMenu(ctx);
                if (this.unreadCount > 0) {
                    ctx.startSync();
                    if (Localizer.localize("SHOW_NEW_EMAILS") == result) {
                        ((MailScreen)ctx).folderList.setSelection(0);
                    }
                    else {
                        ctx.continueBrowsing();
                    }
                    InboxScreen.postLoad(ctx);
                    InboxScreen.resetState();
                }
                else {
                    ctx.showNoNewMail();
                }
            }
            else {
                // Any other choice minimizes the app and passes the unread count on.
                Midlet.getInstance().minimize();
                InboxScreen.handleOutcome(this.unreadCount);
            }
        }
        finally {
            InboxScreen.semaphoreOf(ctx).release();
        }
        return true;
    }

    private CommandListener(final InboxScreen ctx, final byte b) {
        this.ctx = ctx;
    }

    CommandListener(final InboxScreen inboxScreen) {
        this(inboxScreen, (byte)0);
    }
}
