package unnamed;

/**
 * Receives the file picked for ATTACH_FILE: it is attached to the composer's body, then the
 * composer is shown again; leaving the picker also returns to the composer.
 */
final class MailCommandHandler2 implements TextCallback {
   private final ComposeScreen composer;

   MailCommandHandler2(ComposeScreen composer) {
      this.composer = composer;
   }

   public final void onError(String path) {
      try {
         this.composer.bodyEditor.appendAttachment(new FileAttachment(path));
         // The settings the picker started from: the next picker opens this file's folder.
         AppSettings settings = ComposeScreen.getSettings(this.composer);
         settings.setProxyHost(path);
         settings.activate();
      } catch (Throwable t) {
         DataAdapter.report(t, this.composer);
      }
      this.composer.refresh();
   }

   public final void onCancel() {
      this.composer.refresh();
   }
}
