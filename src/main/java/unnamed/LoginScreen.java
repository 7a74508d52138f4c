package unnamed;

import com.quasalio.Midlet;

/**
 * Login form. Its fields are persisted in AccountRecord2 before each login attempt, and the
 * attempt runs through attemptLogin.
 */
public final class LoginScreen extends ScreenManager2 implements Callback {
   private String origin;
   private TextEditorScreen emailField;
   private TextEditorScreen passwordField;
   private CheckBoxItem rememberBox;
   private AccountRecord2 account;
   private boolean retryNeeded = false;
   private boolean loginFailed = false;

   public LoginScreen(String origin) {
      this.origin = origin;
      this.account = new AccountRecord2();
      this.build(false, (String)null, (String)null);
   }

   public LoginScreen(String origin, String email) {
      this.origin = origin;
      this.account = new AccountRecord2();
      this.build(true, email, (String)null);
   }

   public LoginScreen(String origin, String email, String password) {
      this.origin = origin;
      this.account = new AccountRecord2();
      this.build(true, email, password);
   }

   public final void refresh() {
      super.refresh();
      // The automatic login is queued with callSerially so it runs after this repaint. The
      // loginFailed check stops a failed attempt from being retried on every refresh.
      if(!Midlet.checkForRoaming()) {
         if(this.account.autoLogin && !this.loginFailed) {
            Midlet.getDisplay().callSerially(new ScreenUpdater(this));
         }

      } else {
         MessageDialog.show(this, Localization.get("TITLE_ROAMING_CONDITION"), Localization.get("ROAMING_CONDITION"), new ChoiceField(Localization.get("CONTINUE"), Localization.get("EXIT"), this, new ContinueListener(this)));
      }
   }

   /**
    * The username is set first because PendingOperationStore builds its record store name from it.
    */
   public final void enterApp() {
      Midlet.getInstance().setUsername(this.account.username);
      MailClient client = MailClient.getInstance();
      int inboxId = client.getFolderId("Inbox");
      int sentId = client.getFolderId("Sent");
      client.downloadMessages("Sent");
      InboxScreen inbox = new InboxScreen(inboxId);
      SentScreen.setSelectedIndex(sentId);
      inbox.loadFolders();
      String pushText = Localization.get("PUSH_MOBILE");
      AppSettings settings;
      // The push hint is shown only when keep-on-server is set and the localized text is
      // non-empty. The hints are then dismissed and saved, and the dialog takes the place of
      // refreshing the inbox.
      if((settings = new AppSettings()).getKeepOnServer() && pushText != null && pushText.length() > 0) {
         (new MessageDialog2(inbox, pushText)).show();
         settings.dismissHints();
         settings.save();
      } else {
         inbox.refresh();
      }

      OutboxSender.resetAll();
      SyncScheduler.start(this.account);
   }

   public final boolean handle(Object command) {
      // Commands are compared by reference against the localized strings. Any other command closes
      // the application.
      if(Localization.get("OK") == command) {
         this.account.username = this.emailField.getText();
         // "*****" is the mask written into the field after a failed login. If it is left
         // unchanged, the stored password is kept instead of saving the mask as the password.
         if(!"*****".equals(this.passwordField.getText())) {
            this.account.setPassword(this.passwordField.getText(), false);
         }

         this.account.autoLogin = this.rememberBox.checked;
         this.account.save();
         this.attemptLogin(this);
      } else {
         Midlet.getInstance().exitMIDlet();
      }

      return true;
   }

   /**
    * focusPassword is true when the caller already supplied an email address.
    */
   private void build(boolean focusPassword, String email, String password) {
      if(Midlet.getConfigurationPropertyBoolean("showSymbolTable")) {
         this.add(new ChoiceField(Localization.get("OK"), Localization.get("MENU"), (String)null, new String[]{"INSERT_SYMBOL", "EXIT"}, this, this));
      } else {
         this.add(new ChoiceField(Localization.get("OK"), Localization.get("EXIT"), this, this));
      }

      ChoiceField.setStyle((byte)5);
      short fieldWidth;
      // The label width is 80% of the screen height, for example 320 gives 256. With a top bar,
      // fields take 93% of its size, for example 240 gives 223.
      short labelWidth = fieldWidth = (short)(this.height * 80 / 100);
      Drawable topBar;
      if((topBar = ThemeImages.getInstance().getTopBarImage(false)) != null) {
         fieldWidth = (short)(topBar.getSize() * 93 / 100);
      }

      TextRenderer labelFont = FontRegistry.getDefaultFont();
      TextRenderer fieldFont = FontRegistry.getRegularSmallFont();
      TextItem emailLabel;
      (emailLabel = WidgetFactory.createPlainLabel("EMAIL_LABEL", labelFont, labelWidth)).minHeight = 20;
      TextItem passwordLabel;
      (passwordLabel = WidgetFactory.createPlainLabel("PWD_LABEL", labelFont, labelWidth)).minHeight = 20;
      this.emailField = WidgetFactory.createField(fieldFont, ContactStore.getSuggester(), fieldWidth);
      if(topBar != null) {
         this.emailField.setWidth2((short)(topBar.getSize() * 6 / 100));
      }

      this.emailField.setWidth(fieldWidth);
      this.emailField.setHeight(fieldFont.getLineHeight() + 8);
      this.emailField.modified = true;
      this.emailField.finish();
      this.passwordField = WidgetFactory.createField(fieldFont, (WordSuggester)null, fieldWidth);
      if(topBar != null) {
         this.passwordField.setWidth2((short)(topBar.getSize() * 6 / 100));
      }

      this.passwordField.setWidth(fieldWidth);
      this.passwordField.clearSelection();
      this.passwordField.setHeight(fieldFont.getLineHeight() + 8);
      this.passwordField.modified = true;
      this.passwordField.finish();
      // Saved auto-login credentials take precedence over the email and password passed in.
      if(this.account.autoLogin) {
         this.emailField.setText(this.account.username);
         this.passwordField.setText(this.account.password);
      } else if(email != null) {
         this.emailField.setText(email);
         if(password != null) {
            this.passwordField.setText(password);
         }
      }

      this.rememberBox = new CheckBoxItem(Localization.get("REMEMBER_ME"));
      this.rememberBox.setFont(FontRegistry.getBoldSmallFont());
      this.rememberBox.setChecked(this.account.autoLogin);
      this.rememberBox.selection = 0;
      // Each addDefaultRow closes a row. The spacer rows separate the label, the field and the
      // checkbox.
      this.addRow((byte)0);
      this.add(new Spacer((short)25, (short)40, (short)4));
      this.add(emailLabel);
      this.addDefaultRow();
      this.add(new Spacer((short)1, (short)4));
      this.addDefaultRow();
      this.add(this.emailField);
      this.addDefaultRow();
      this.add(new Spacer((short)1, (short)15));
      this.addDefaultRow();
      this.addRow((byte)0);
      this.add(new Spacer((short)25, (short)40, (short)4));
      this.add(passwordLabel);
      this.addDefaultRow();
      this.add(new Spacer((short)1, (short)4));
      this.addDefaultRow();
      this.add(this.passwordField);
      this.addDefaultRow();
      this.add(new Spacer((short)1, (short)24));
      this.addDefaultRow();
      this.add(this.rememberBox);
      if(focusPassword) {
         this.focusItem(this.passwordField);
      } else {
         this.focusItem(this.emailField);
      }

   }

   /**
    * Returns true when the login failed. Result 0 enters the app and -1 offers a newer version.
    * Any other code is shown through the localization key of its number, for example 5 looks up
    * "5".
    */
   final boolean attemptLogin(ScreenManager2 parent) {
      this.loginFailed = false;

      try {
         try {
            MailClient client = MailClient.getInstance();
            StatusBar.getInstance().startCheckedOperation(client, "TESTING_CONNECTION", parent);
            // This carries retryNeeded, set by an earlier error with code 63, into the login that
            // follows the connection test.
            MailClient.getInstance().setRetry(this.retryNeeded);
            StatusBar.getInstance().cancel();
            StatusBar.getInstance().startCheckedOperation(client, "PROCESS_LOGIN", parent);
            byte result;
            if((result = client.login(this.account, this.origin)) == 0) {
               this.enterApp();
               StatusBar.getInstance().cancel();
               ChoiceField.setStyle((byte)0);
            } else if(result == -1) {
               String[] versionInfo = MailClient.getVersionInfo();
               ExitConfirmListener listener = new ExitConfirmListener(versionInfo[1], this);
               String message = StringUtils.replace(Localization.get("NEW_VERSION"), "$version", versionInfo[0]);
               MessageDialog.show(parent, Localization.get("TITLE_NEW_VERSION"), message, new ChoiceField(Localization.get("YES"), Localization.get("NO"), this, listener));
            } else {
               StatusBar.getInstance().cancel();
               if(this.account.autoLogin) {
                  // super.refresh skips the roaming check and the auto-login queueing done by this
                  // class's refresh.
                  super.refresh();
               }

               this.account.autoLogin = false;
               if(this.account.remember) {
                  this.passwordField.setText("*****");
               }

               this.loginFailed = true;
               this.showMessage(Localization.get(String.valueOf(result)));
            }
         } catch (LocalizedException e) {
            LocalizedException rethrown = e;
            // Code 63 arms a retry for the next attempt. The rethrow lets the outer handler mask
            // the password and log the error.
            if(e.code == 63) {
               this.retryNeeded = true;
            }

            this.loginFailed = true;
            throw rethrown;
         }
      } catch (Throwable t) {
         // Every failure ends here. The field is masked, loginFailed is set and the error is
         // logged.
         if(this.account.remember) {
            this.passwordField.setText("*****");
         }

         this.loginFailed = true;
         ErrorLogger.log(t, this);
      }

      return this.loginFailed;
   }
}
