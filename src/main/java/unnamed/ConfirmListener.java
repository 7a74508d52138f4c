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
    * first message. Always returns true. The screen is the queued mail's OutboxScreen.
    */
   public final boolean onResult(Object result) {
      this.screen.onLayerDone();
      if(Localizer.findKey("YES") == result) {
         try {
            OutboxSender.queue((MailRecord)this.messages.elementAt(0));
            // the queued mail's screen goes back to the Outbox, which lists the mails left
            ComposeScreen queued = (ComposeScreen)this.screen;
            queued.refreshChild();
            queued.refreshIfFolder("Outbox");
         } catch (Throwable e) {
            DataAdapter.report(e, this.screen);
         }
      }

      return true;
   }
}
