/*
 * Builds and shows a delete confirmation dialog whose wording depends on how many entries are in
 * items, and the dialog's YES/NO keys report to onConfirm. The caller assigns items and onConfirm
 * before onResult runs, because onResult reads items.size() and passes onConfirm on.
 */
package unnamed;

import java.util.Vector;

public final class ConfirmDeleteAction implements ResultCallback {
   private ScreenManager manager;
   public Vector items;
   public ResultCallback onConfirm;

   public ConfirmDeleteAction(MailScreen screen) {
      this((ScreenManager) screen);
   }

   public ConfirmDeleteAction(ScreenManager parent) {
      this.manager = parent;
   }

   public final boolean onResult(Object result) {
      int count = this.items.size();
      String verb = Localizer.findKey("CONFIRM_DELETE_VERB");
      String msg;
      if(count == 1) {
         msg = Localizer.findKey("CONFIRM_DELETE");
      } else {
         // Several entries use the counted text, so 3 entries turn "#num" into "3".
         msg = StringUtils.replace(Localizer.findKey("CONFIRM_DELETE_N"), "#num", String.valueOf(count));
      }

      MessageDialog.show(this.manager, Localizer.findKey("CONFIRMATION"), msg, verb, 16711680, new SoftKeyItem(Localizer.findKey("YES"), Localizer.findKey("NO"), this.manager, this.onConfirm));
      return true;
   }
}
