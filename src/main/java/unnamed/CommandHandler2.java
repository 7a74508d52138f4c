/*
 * Turns any throwable into an error shown on the given screen, stopping the status bar first. A
 * LocalizedException supplies its own message: code 62 is dropped silently, and code 3 first asks
 * the push thread to retry. Other throwables map to fixed localizer keys, and the screen is
 * refreshed before the message is shown.
 */
package unnamed;

import javax.microedition.media.MediaException;

public final class CommandHandler2 {

    public CommandHandler2() {
    }

    public static void handleError(Throwable e, ScreenManager2 screen) {
        String message = null;
        e.printStackTrace();

        if (e instanceof LocalizedException) {
            LocalizedException re = (LocalizedException) e;
            byte messageId = re.code;
            // Returns before the status bar is stopped, so nothing at all is shown for this code.
            if (messageId == 62) {
                return;
            }

            StatusBar.getInstance().stop(true);
            if (messageId == 3) {
                message = re.getMessage();
                try {
                    // If the retry throws a LocalizedException, its message replaces the original
                    // one; any other failure falls back to the text for key "1".
                    PushThread.getInstance().retry();
                } catch (LocalizedException authError) {
                    message = authError.getMessage();
                } catch (Throwable ex) {
                    message = Localizer.findKey(String.valueOf(1));
                }

            } else {
                message = re.getMessage();
            }
            screen.showError(message);
        } else {
            byte messageId;
            // Memory and media failures trigger a garbage collection first; each branch looks up
            // its text by the code's decimal string, for example 66 becomes key "66".
            if (e instanceof OutOfMemoryError) {
                Runtime.getRuntime().gc();
                messageId = 66;
                screen.refresh();
                message = Localizer.findKey(String.valueOf(messageId));
            } else if (e instanceof MediaException) {
                Runtime.getRuntime().gc();
                messageId = 60;
                screen.refresh();
                message = Localizer.findKey(String.valueOf(messageId));
            } else {
                messageId = 1;
                screen.refresh();
                message = Localizer.findKey(String.valueOf(messageId));
            }

            StatusBar.getInstance().stop(true);
            screen.showError(message);
        }
    }

}
