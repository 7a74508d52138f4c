/*
 * Runnable that opens the stored text as a URL through Dictionary2 and then cancels the shared
 * transfer progress.
 */
package unnamed;

final class ActionTask implements Runnable {
   private final String text;

   ActionTask(String text) {
      this.text = text;
   }

   public final void run() {
      Dictionary2.openUrl(this.text);
      TransferProgress.getInstance().cancel();
   }
}
