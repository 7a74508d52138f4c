/*
 * Screen for a message waiting in the outbox. display fills the from, to, cc and subject fields
 * from a record, and buildCommands offers only delete and move-to-drafts. onResult carries out the
 * move itself and passes every other command to ComposeScreen.
 */
package unnamed;

import java.util.Vector;

public final class OutboxScreen extends ComposeScreen {
   OutboxScreen() {
   }

   public final boolean onResult(Object command) {
      boolean handled = true;

      try {
         if(Localizer.findKey("MOVE_TO_DRAFTS") == command) {
            // The message leaves the outbox queue before it is saved into Drafts and moved; a
            // failed save puts it back into the outbox. Any failure is logged, and the command
            // still counts as handled.
            PersistentStore drafts = new EntryStore("Drafts");
            OutboxSender.queue((MailRecord)this.message);
            Vector messages;
            (messages = new Vector(1)).addElement(this.message);
            try {
               drafts.addRecords(messages);
            } catch (CodedException e) {
               // The outbox copy is restored before rethrowing, so the outer catch reports the
               // failure and refreshChild and the folder refresh are skipped.
               new EntryStore("Outbox").addRecords(messages);
               throw e;
            }
            this.refreshChild();
            this.refreshIfFolder("Outbox");
         } else {
            // If ComposeScreen throws, handled stays true and the error is reported instead.
            handled = super.onResult(command);
         }
      } catch (Throwable t) {
         DataAdapter.report(t, this);
      }

      return handled;
   }

   /**
    * Both arguments are ignored, so every outbox message gets the same two command keys in the
    * same order.
    */
   protected final Vector buildCommands(byte mode, boolean voiceMail) {
      Vector items;
      (items = new Vector()).addElement("DELETE_EMAIL");
      items.addElement("MOVE_TO_DRAFTS");
      return items;
   }

   /**
    * The one-element list is passed both to the confirm action and to its ConfirmListener. Calling
    * onResult(null) starts the confirmation at once.
    */
   protected final void deleteMessage() {
      Vector messages;
      (messages = new Vector()).addElement(this.message);
      ConfirmDeleteAction confirm;
      (confirm = new ConfirmDeleteAction(this)).items = messages;
      confirm.onConfirm = new ConfirmListener(this, messages);
      confirm.onResult(null);
   }

   /**
    * The from field shows the first account name, so getAccountNames must not be empty. The
    * record's subject2 fills the to field, and recipient fills cc only when it is non-empty.
    */
   final void display(MailScreen folder, MailRecord record) {
      this.initialize(folder, record, (byte)0);
      LabeledWrapper panel = this.fromField;
      SyncClient.getInstance();
      panel.setText((String)SyncClient.getAccountNames().elementAt(0));
      this.toField.setText(record.subject2);
      String sender;
      if((sender = record.recipient) != null && sender.length() > 0) {
         this.ccField.setText(sender);
      }

      this.subjectChanged = record.read;
      this.subjectField.setText(record.subject);
   }
}
