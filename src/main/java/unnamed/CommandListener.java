package unnamed;

import com.quasalio.Midlet;

final class CommandListener implements ResultCallback {

    int unreadCount;
    private final InboxScreen ctx;

    @Override
    public final boolean onResult(final Object result) {
        // Holds the screen's semaphore for the whole outcome; the finally block releases it even
        // if a step throws.
        InboxScreen.getAlertLock(ctx).acquire();
        try {
            // Compares by reference, so result must be the very String object the localizer
            // returned.
            if (Localizer.findKey("SHOW_NEW_EMAILS") == result ||
                Localizer.findKey("CONTINUE") == result) {
                InboxScreen.resetPoints();
                InboxScreen.resetLastCount(ctx);
                if (this.unreadCount > 0) {
                    // A minimized app comes back to the front to show the mail.
                    Midlet.getInstance().maximizeApp();
                    if (Localizer.findKey("SHOW_NEW_EMAILS") == result) {
                        ctx.getList().firstPage();
                    }
                    else {
                        ctx.requestRedraw();
                    }
                    InboxScreen.clearMinimizedFlag(ctx);
                    InboxScreen.resetLastFetch();
                }
                else {
                    ctx.requestRedraw();
                }
            }
            else {
                // Any other choice minimizes the app and passes the unread count on.
                Midlet.getInstance().minimize();
                InboxScreen.setPoints(this.unreadCount);
            }
        }
        finally {
            InboxScreen.getAlertLock(ctx).release();
        }
        // Every choice closes the dialog. Clearing the layers, unlike a dismissal, does not make the
        // inbox raise it again for the count LATER keeps.
        ctx.update(true);
        return true;
    }

    private CommandListener(final InboxScreen ctx, final byte b) {
        this.ctx = ctx;
    }

    CommandListener(final InboxScreen inboxScreen) {
        this(inboxScreen, (byte)0);
    }
}
