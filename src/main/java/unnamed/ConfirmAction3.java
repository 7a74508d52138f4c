/*
 * Handles the answer to a yes/no dialog on a ComposeScreen: YES refreshes the child and moves
 * focus back, and any other answer ends the layer.
 */
package unnamed;

public final class ConfirmAction3 implements ResultCallback {
   private ComposeScreen screen;

   public ConfirmAction3(ComposeScreen messageForm) {
      this.screen = messageForm;
   }

   public final boolean onResult(Object result) {
      if(Localizer.findKey("YES") == result) {
         this.screen.refreshChild();
         this.screen.findPrevFocus();
         return true;
      } else {
         this.screen.onLayerDone();
         return true;
      }
   }
}
