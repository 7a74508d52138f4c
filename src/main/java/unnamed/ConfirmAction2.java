/*
 * Confirmation callback for deleting mail items. On YES it removes the items from the mail store
 * and from the screen, moves focus back and navigates away. Any other answer only closes the
 * dialog layer.
 */
package unnamed;

import java.util.Vector;

final class ConfirmAction2 extends ConfirmAction {
   private final ComposeScreen2 composeScreen;

   public ConfirmAction2(ComposeScreen2 composeScreen, ScreenManager screen, MailScreen mailScreen, Vector items) {
      super(screen, mailScreen, items);
      this.composeScreen = composeScreen;
   }

   public final boolean onResult(Object result) {
      // The comparison is by reference, so result must be the very object findKey returns, not
      // merely an equal string.
      if(Localizer.findKey("YES") == result) {
         try {
            super.mailScreen.getStore().deleteMatching(super.items);
            super.mailScreen.removeItems(super.items);
            this.composeScreen.findPrevFocus();
            super.mailScreen.navigateTo(super.screen);
         } catch (Throwable e) {
            // Any failure in the delete sequence is reported on the screen instead of propagating.
            DataAdapter.report(e, super.screen);
         }
      } else {
         super.screen.onLayerDone();
      }

      return true;
   }
}
