package unnamed;

import java.util.Vector;

final class ConfirmListener implements ResultCallback {
   private ScreenManager screen;
   private Vector messages;

   public ConfirmListener(ScreenManager screen, Vector messages) {
      this.screen = screen;
      this.messages = messages;
   }

   /**
    * Closes the layer whatever the answer. Only YES, compared by identity, deletes, and only the
    * first message. Always returns true.
    */
   public final boolean onResult(Object result) {
      this.screen.onLayerDone();
      if(Localizer.lookup("YES") == result) {
         try {
            OutboxSender.deleteMessage((MailRecord)this.messages.elementAt(0));
         } catch (Throwable e) {
            ErrorReporter.report(e, this.screen);
         }
      }

      return true;
   }
}
