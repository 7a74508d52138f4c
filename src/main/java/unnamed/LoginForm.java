/*
 * Shows the login screen, saves what the user entered and logs in through SyncClient. refresh
 * either asks about roaming first or, when credentials are remembered and the last attempt did not
 * fail, starts a login by itself through EmailTask. handle tests the connection and then logs in;
 * on success enterApp opens the inbox and starts the background senders. A newer server version
 * leads to a prompt. Any other result or exception marks the attempt failed, masks the password
 * when autoConnect is on and shows the error. retryNeeded and loginFailed carry state from one
 * attempt to the next.
 */
package unnamed;

import com.quasalio.Midlet;

/**
 * Login form. Its fields are persisted in LoginSettings before each login attempt, and the
 * attempt runs through handle.
 */
public final class LoginForm extends ScreenManager implements ResultCallback {
   private EditField emailField;
   private EditField passwordField;
   private CheckBox rememberBox;
   private LoginSettings account;
   /**
    * Set once an error with code 63 has been seen; nothing here clears it again.
    */
   private boolean retryNeeded = false;
   /**
    * Blocks the automatic login in refresh after a failed attempt, so refresh does not start it
    * again.
    */
   private boolean loginFailed = false;

   public LoginForm() {
      this.account = new LoginSettings();
      this.build(false, (String)null, (String)null);
   }

   public LoginForm(String email) {
      this.account = new LoginSettings();
      this.build(true, email, (String)null);
   }

   public LoginForm(String email, String password) {
      this.account = new LoginSettings();
      this.build(true, email, password);
   }

   public final void refresh() {
      super.refresh();
      // The automatic login is queued with callSerially and runs after this refresh, not inside
      // it.
      if(!Midlet.checkForRoaming()) {
         if(this.account.rememberCredentials && !this.loginFailed) {
            Midlet.getDisplay().callSerially(new EmailTask(this));
         }

      } else {
         MessageDialog.show(this, Localizer.findKey("TITLE_ROAMING_CONDITION"), Localizer.findKey("ROAMING_CONDITION"), new SoftKeyItem(Localizer.findKey("CONTINUE"), Localizer.findKey("EXIT"), this, new DialogCommandListener(this)));
      }
   }

   public final void enterApp() {
      Midlet.getInstance().setUsername(this.account.userName);
      SyncClient client = SyncClient.getInstance();
      // The counts are read before the Sent folder is synced and are passed to the inbox screen
      // and to SentForm.
      int inboxCount = client.countMessages("Inbox");
      int sentCount = client.countMessages("Sent");
      client.syncFolder("Sent");
      InboxScreen inbox = new InboxScreen(inboxCount);
      SentForm.setCurrentPage(sentCount);
      String pushText = Localizer.findKey("PUSH_MOBILE");
      AppSettings settings;
      // The push hint is shown only on the first login and when the localized text is
      // non-empty. The hint is then dismissed and saved, and the dialog takes the place of
      // refreshing the inbox.
      if((settings = new AppSettings()).isFirstRun() && pushText != null && pushText.length() > 0) {
         (new AlertScreen(inbox, pushText)).refresh();
         settings.clearFirstRun();
         settings.activate();
      } else {
         inbox.refresh();
      }

      // The outbox sender and Connection2 start after the first screen is shown, whichever screen
      // that is.
      OutboxSender.start();
      Connection2.start(this.account);
   }

   /**
    * Called by OpenUrlChoice's NO: closes the dialog on top.
    */
   public final void dismiss() {
      this.onLayerDone();
   }

   public final boolean onResult(Object command) {
      // The command is matched with ==, so only the same String object that findKey returns counts
      // as OK. Any other command exits the MIDlet.
      if(Localizer.findKey("OK") == command) {
         this.account.userName = this.emailField.documentText();
         // "*****" is the mask put into the field after a failed autoConnect login. While the mask
         // stands, the stored value is kept and setServer is not called.
         if(!"*****".equals(this.passwordField.documentText())) {
            this.account.setServer(this.passwordField.documentText(), false);
         }

         this.account.rememberCredentials = this.rememberBox.checked;
         // Settings are saved before handle runs, so they persist even when the login fails.
         this.account.save();
         this.handle(this);
      } else {
         Midlet.getInstance().exitMIDlet();
      }

      return true;
   }

   private void build(boolean focusPassword, String email, String password) {
      // With the showSymbolTable property the right key becomes a menu with INSERT_SYMBOL and EXIT
      // instead of a plain EXIT.
      if(Midlet.getConfigurationPropertyBoolean("showSymbolTable")) {
         this.setSoftKeys(new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("MENU"), (String[])null, new String[]{"INSERT_SYMBOL", "EXIT"}, this, this));
      } else {
         this.setSoftKeys(new SoftKeyItem(Localizer.findKey("OK"), Localizer.findKey("EXIT"), this, this));
      }

      SoftKeyItem.mode = 5;
      short fieldWidth;
      // Example: on a 240-pixel screen both widths are 192. With a 200-pixel tab icon the fields
      // become 186 wide and are offset by 12.
      short labelWidth = fieldWidth = (short)(this.screenWidth * 80 / 100);
      Sprite topBar;
      if((topBar = IconCache.getInstance().getTabIcon(false)) != null) {
         fieldWidth = (short)(topBar.getWidth() * 93 / 100);
      }

      TextFont labelFont = Fonts.getFontForSize();
      TextFont fieldFont = Fonts.getDefaultFont();
      TextElement emailLabel;
      (emailLabel = ActionHandler.createLabel("EMAIL_LABEL", labelFont, labelWidth)).alignment = 20;
      TextElement passwordLabel;
      (passwordLabel = ActionHandler.createLabel("PWD_LABEL", labelFont, labelWidth)).alignment = 20;
      this.emailField = ActionHandler.newCompactSingleField(fieldFont, ContactStore.getInstance().getDomains(), fieldWidth);
      if(topBar != null) {
         this.emailField.setVerticalOffset((short)(topBar.getWidth() * 6 / 100));
      }

      this.emailField.setWidth(fieldWidth);
      this.emailField.setWidthHint(fieldFont.getLineHeight() + 8);
      this.emailField.autoClose = true;
      this.emailField.disableCommands();
      this.passwordField = ActionHandler.newCompactSingleField(fieldFont, null, fieldWidth);
      if(topBar != null) {
         this.passwordField.setVerticalOffset((short)(topBar.getWidth() * 6 / 100));
      }

      this.passwordField.setWidth(fieldWidth);
      this.passwordField.resetSelection();
      this.passwordField.setWidthHint(fieldFont.getLineHeight() + 8);
      this.passwordField.autoClose = true;
      this.passwordField.disableCommands();
      // Remembered credentials win over the constructor arguments, and a password is only loaded
      // together with an email. The password field is read from account.serverUrl, the value
      // onResult saves through setServer.
      if(this.account.rememberCredentials) {
         this.emailField.loadText(this.account.userName);
         this.passwordField.loadText(this.account.serverUrl);
      } else if(email != null) {
         this.emailField.loadText(email);
         if(password != null) {
            this.passwordField.loadText(password);
         }
      }

      this.rememberBox = new CheckBox(Localizer.findKey("REMEMBER_ME"));
      this.rememberBox.setFont(Fonts.boldSmall());
      this.rememberBox.setChecked(this.account.rememberCredentials);
      this.rememberBox.color = 0;
      // Each newRow closes a row. The spacer rows separate the label, the field and the
      // checkbox.
      this.setAlignment((byte)0);
      this.addItem(new Spacer((short)25, (short)40, (short)4));
      this.addItem(emailLabel);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)4));
      this.newRow();
      this.addItem(this.emailField);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)15));
      this.newRow();
      this.setAlignment((byte)0);
      this.addItem(new Spacer((short)25, (short)40, (short)4));
      this.addItem(passwordLabel);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)4));
      this.newRow();
      this.addItem(this.passwordField);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)24));
      this.newRow();
      this.addItem(this.rememberBox);
      // Constructors given an email focus the password field; the no-argument one focuses the
      // email field.
      if(focusPassword) {
         this.setFocusedItem(this.passwordField);
      } else {
         this.setFocusedItem(this.emailField);
      }

   }

   final boolean handle(ScreenManager parent) {
      // Cleared first, so a success after an earlier failure lets refresh start the automatic
      // login again.
      this.loginFailed = false;

      try {
         try {
            SyncClient client = SyncClient.getInstance();
            TransferProgress.getInstance().restart(client, "TESTING_CONNECTION", parent);
            // This carries retryNeeded, set by an earlier error with code 63, into the connection
            // test that comes before the login.
            client.checkConnection(this.retryNeeded);
            TransferProgress.getInstance().cancel();
            TransferProgress.getInstance().restart(client, "PROCESS_LOGIN", parent);
            byte result;
            // 0 enters the app. -1 shows the new-version prompt, with versionInfo[0] put into the
            // message and versionInfo[1] given to OpenUrlChoice. Any other value is a code used as
            // the localization key of the error text, e.g. 3 looks up "3".
            if((result = client.login(this.account)) == 0) {
               this.enterApp();
               TransferProgress.getInstance().cancel();
               // SoftKeyItem.mode goes back to 0 here, after build set it to 5.
               SoftKeyItem.mode = 0;
            } else if(result == -1) {
               String[] versionInfo = SyncClient.getServerMessages();
               OpenUrlChoice listener = new OpenUrlChoice(versionInfo[1], this);
               String message = StringUtils.replace(Localizer.findKey("NEW_VERSION"), "$version", versionInfo[0]);
               MessageDialog.show(parent, Localizer.findKey("TITLE_NEW_VERSION"), message, new SoftKeyItem(Localizer.findKey("YES"), Localizer.findKey("NO"), this, listener));
            } else {
               TransferProgress.getInstance().cancel();
               // super.refresh redraws the form without the automatic login that this class's
               // refresh would queue. rememberCredentials is then cleared on the account without
               // being saved here.
               if(this.account.rememberCredentials) {
                  super.refresh();
               }

               this.account.rememberCredentials = false;
               if(this.account.autoConnect) {
                  this.passwordField.loadText("*****");
               }

               this.loginFailed = true;
               this.showErrorDialog(Localizer.findKey(String.valueOf(result)));
            }
         } catch (CodedException e) {
            CodedException rethrown = e;
            // Code 63 arms a retry for the next attempt. The rethrow lets the outer handler mask
            // the password and report the error.
            if(e.code == 63) {
               this.retryNeeded = true;
            }

            this.loginFailed = true;
            throw rethrown;
         }
      } catch (Throwable t) {
         // Every failure ends here. The field is masked, loginFailed is set and the error is
         // reported.
         if(this.account.autoConnect) {
            this.passwordField.loadText("*****");
         }

         this.loginFailed = true;
         DataAdapter.report(t, this);
      }

      // True when the attempt failed; a success and the new-version prompt both return false.
      return this.loginFailed;
   }
}
