package unnamed;

import java.util.Vector;

/**
 * Composer view for a message waiting in the outbox. Its menu offers only delete and move to
 * drafts.
 */
public final class OutboxScreen extends MessageComposer {
   OutboxScreen() {
   }

   public final boolean handle(Object command) {
      boolean handled = true;

      try {
         if(Localizer.findKey("MOVE_TO_DRAFTS") == command) {
            MessageComposer composer = this;
            // The message leaves the outbox queue before it is saved into Drafts and moved. Any
            // failure is logged, and the command still counts as handled.
            RecordStoreBase drafts = new RecordPersistence("Drafts");
            OutboxSender.removeFromOutbox((MessageRecord)composer.message);
            Vector messages;
            (messages = new Vector(1)).addElement(composer.message);
            drafts.saveRecords(messages);
            this.moveTo("Outbox", this.message);
            this.finishMove();
         } else {
            handled = super.handle(command);
         }
      } catch (Throwable t) {
         ErrorLogger.log(t, this);
      }

      return handled;
   }

   protected final Vector getMenuItems(byte menuType) {
      Vector items;
      (items = new Vector()).addElement("DELETE_EMAIL");
      items.addElement("MOVE_TO_DRAFTS");
      return items;
   }

   protected final void deleteMessage() {
      Vector messages;
      (messages = new Vector()).addElement(this.message);
      DeleteConfirm confirm;
      (confirm = new DeleteConfirm(this)).messages = messages;
      confirm.listener = new ConfirmListener(this, messages);
      confirm.prompt(null);
   }

   final void display(MailFolderScreen folder, MessageRecord record) {
      this.setup(folder, record, (byte)0);
      CompositePanel panel = this.fromRow;
      MailClient.getInstance();
      // From shows the first configured account, so at least one account must exist.
      panel.setFromText((String)MailClient.getAccounts().elementAt(0));
      this.toRow.setText(record.body2);
      String sender;
      if((sender = record.sender2) != null && sender.length() > 0) {
         this.senderField.setText(sender);
      }

      this.readState = record.read;
      this.toField.setText(record.to);
      this.subjectRow.setText(record.subjectLine);
   }
}
