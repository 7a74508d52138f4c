/*
 * Reopens a stored draft or outbox mail for editing and handles its SAVE, DELETE_EMAIL and SEND
 * commands. openMessage copies the record's fields into the editor widgets, keeps its priority in
 * sendState and builds the menu from it. buildCommands renames SAVE_AS_DRAFT to SAVE and, in mode
 * 3, puts DELETE_EMAIL first. onResult compares the command by identity with the object returned
 * by Localizer.findKey, and any other command goes to the parent class.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ComposeScreen2 extends ComposeScreen {
   ComposeScreen2() {
   }

   public final boolean onResult(Object cmd) {
      boolean handled = true;

      // An exception in any branch is reported through DataAdapter, and handled stays true, so the
      // command still counts as handled.
      try {
         if(Localizer.findKey("SAVE") == cmd) {
            EntryStore drafts = new EntryStore("Drafts");
            MailRecord message;
            (message = (MailRecord)this.message).attachments = this.bodyEditor.collectSegments();
            this.fillRecord(message);
            drafts.saveEntry(message);
            this.findPrevFocus();
            this.refreshChild();
            this.refreshIfFolder("Drafts");
         } else if(Localizer.findKey("DELETE_EMAIL") == cmd) {
            this.deleteMessage();
         } else if(Localizer.findKey("SEND") == cmd) {
            // Sending goes ahead only when a send is pending or the opened record's priority, kept
            // in sendState by openMessage, is 2 or 3. Otherwise nothing happens, yet the command
            // is still reported as handled.
            if(this.isSendPending() || this.sendState == 2 || this.sendState == 3) {
               this.validateRecipients();
               this.findPrevFocus();
               Vector outgoing;
               (outgoing = new Vector(1)).addElement(this.message);
               this.parentScreen.getStore().deleteMatching(outgoing);
               this.parentScreen.removeItems(outgoing);
               this.refreshChild();
               this.queueToOutbox(this.message);
               this.refreshIfFolder("Drafts");
            }
         } else {
            handled = super.onResult(cmd);
         }
      } catch (Throwable e) {
         DataAdapter.report(e, this);
      }

      return handled;
   }

   protected final Vector buildCommands(byte mode, boolean editable) {
      Vector commands;
      int saveIndex;
      // indexOf compares with equals, so SAVE_AS_DRAFT is replaced in place and keeps its
      // position. Lists without it are left unchanged.
      if((saveIndex = (commands = super.buildCommands(mode, editable)).indexOf("SAVE_AS_DRAFT")) != -1) {
         commands.setElementAt("SAVE", saveIndex);
      }

      // In mode 3, DELETE_EMAIL is inserted at index 0, ahead of every inherited command.
      if(mode == 3) {
         commands.insertElementAt("DELETE_EMAIL", 0);
      }

      return commands;
   }

   protected final void deleteMessage() {
      Vector selection;
      (selection = new Vector()).addElement(this.message);
      ConfirmDeleteAction confirm;
      (confirm = new ConfirmDeleteAction(this)).items = selection;
      confirm.onConfirm = new ConfirmAction2(this, this, this.parentScreen, selection);
      confirm.onResult((String)null);
   }

   final void openMessage(MailScreen screen, MailRecord message) {
      this.clearDraftState();
      this.parentScreen = screen;
      this.sendState = message.priority;
      // Priority 3 opens with toField visible and quoteAdded false. Any other priority is passed
      // on as the menu mode, shows the body editor and sets quoteAdded.
      if(message.priority == 3) {
         this.setupMenu((byte)3, message.isValidType());
         this.quoteAdded = false;
         this.toField.setVisible(true);
      } else {
         this.setupMenu(message.priority, message.isValidType());
         this.quoteAdded = true;
         this.bodyEditor.setVisible(true);
      }

      this.message = message;
      this.fromField.setText(message.sender);
      this.toField.setText(message.subject2);
      String recipient;
      // applyMessage runs only for a non-empty recipient; null or empty skips it.
      if((recipient = message.recipient) != null && recipient.length() > 0) {
         this.applyMessage(message);
      }

      this.subjectChanged = message.read;
      this.bodyEditor.loadText(message.body);
      // Attachments are appended after the body text is loaded and the selection state is cleared.
      // A null list leaves only the body text.
      if(message.attachments != null) {
         this.bodyEditor.clearSelectionState();
         Enumeration attachments = message.attachments.elements();

         while(attachments.hasMoreElements()) {
            this.bodyEditor.appendAttachment((Persistable)attachments.nextElement());
         }
      }

      this.subjectField.setText(message.subject);
      // the next voice note id follows the highest number after the last '_' in the names
      int maxVoiceId = -1;
      if(message.attachments != null) {
         Enumeration attachments = message.attachments.elements();

         while(attachments.hasMoreElements()) {
            Persistable attachment;
            // Names "rec_3" and "rec_12" give 12, so the next id is 13. A suffix that is not a
            // number throws. With no voice notes, voiceCounter stays unchanged.
            if((attachment = (Persistable)attachments.nextElement()) instanceof VoiceMail) {
               VoiceMail voiceMail;
               maxVoiceId = Math.max(maxVoiceId, Integer.parseInt((voiceMail = (VoiceMail)attachment).name.substring(voiceMail.name.lastIndexOf(95) + 1)));
            }
         }
      }

      if(maxVoiceId >= 0) {
         this.voiceCounter = maxVoiceId + 1;
      }
      // no auto-save here: its copy of the opened draft would stay as a second row when the
      // program ends before SAVE or BACK removes it
   }
}
