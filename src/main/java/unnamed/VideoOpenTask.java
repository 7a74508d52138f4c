/*
 * Opens the factory item's URL through MailClient while the status bar runs an "OPENING_VIDEO"
 * operation. A nonzero result code becomes a localized error message, and any throwable refreshes
 * the screen and goes to CommandHandler2.handleError.
 */
package unnamed;

final class VideoOpenTask implements Runnable {

    private final WidgetFactory factory;

    VideoOpenTask(WidgetFactory factory) {
        this.factory = factory;
    }

    public final void run() {
        try {
            MailClient client = MailClient.getInstance();
            StatusBar.getInstance()
                    .startCheckedOperation(client, "OPENING_VIDEO", this.factory.screen);
            byte result = client.openLink(this.factory.item.url);
            StatusBar.getInstance().cancel();
            if (result != 0) {
                this.factory.screen.showError(Localizer.findKey(String.valueOf(result)));
            }
        } catch (Throwable e) {
            this.factory.screen.refresh();
            CommandHandler2.handleError(e, this.factory.screen);
        }
    }

}
