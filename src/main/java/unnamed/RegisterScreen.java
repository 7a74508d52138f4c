/*
 * Builds the registration form (title, terms text, email and password fields with labels, and an
 * accept-terms box) and reacts to its soft keys and dialogs in onResult. Registering validates the
 * inputs, tests the connection, then sends the email, password and domain through SyncClient,
 * showing progress for each step. Declining registration clears the saved login and moves on to a
 * login form, either directly or behind a connection notice.
 */
package unnamed;

import com.quasalio.Midlet;

public final class RegisterScreen extends ScreenManager implements ResultCallback {
   private String domain;
   EditField emailField;
   EditField passwordField;
   private CheckBox acceptTerms;

   public RegisterScreen(String domain) {
      this.domain = domain;
      // With the symbol table enabled, the second soft key opens a menu holding INSERT_SYMBOL and
      // ALREADY_REGISTERED; otherwise that key is ALREADY_REGISTERED itself.
      if(Midlet.getConfigurationPropertyBoolean("showSymbolTable")) {
         this.setSoftKeys(new SoftKeyItem(Localizer.findKey("REGISTER_ACTION"), Localizer.findKey("MENU"), null, new String[]{"INSERT_SYMBOL", "ALREADY_REGISTERED"}, this, this));
      } else {
         this.setSoftKeys(new SoftKeyItem(Localizer.findKey("REGISTER_ACTION"), Localizer.findKey("ALREADY_REGISTERED"), this, this));
      }

      SoftKeyItem.mode = 5;
      // Labels take 80% of the screen width, which is 192 pixels on a 240-pixel screen, and fields
      // take 93% of the tab icon's width when that icon exists.
      short sizeCtrlWidth = (short)(this.screenWidth * 80 / 100);
      short fieldWidth = sizeCtrlWidth;
      Sprite flightModeIcon = IconCache.getInstance().getTabIcon(false);
      if(IconCache.getInstance().getTabIcon(false) != null) {
         fieldWidth = (short)(flightModeIcon.getWidth() * 93 / 100);
      }

      TextFont font = Fonts.getFontForSize();
      TextFont controlFont = Fonts.getDefaultFont();
      TextElement emailLabel = ActionHandler.createLabel("EMAIL_LABEL", font, sizeCtrlWidth);
      emailLabel.alignment = 20;
      TextElement passwordLabel = ActionHandler.createLabel("PWD_LABEL", font, sizeCtrlWidth);
      passwordLabel.alignment = 20;
      this.emailField = ActionHandler.newCompactSingleField(controlFont, ContactStore.getInstance().getDomains(), fieldWidth);
      if(flightModeIcon != null) {
         // When the icon exists, both fields get a vertical offset of 6% of its width.
         this.emailField.setVerticalOffset((short)(flightModeIcon.getWidth() * 6 / 100));
      }

      this.emailField.setWidth(fieldWidth);
      this.emailField.setWidthHint(controlFont.getLineHeight() + 8);
      this.emailField.autoClose = true;
      this.emailField.disableCommands();
      this.passwordField = ActionHandler.newCompactSingleField(controlFont, null, fieldWidth);
      if(flightModeIcon != null) {
         this.passwordField.setVerticalOffset((short)(flightModeIcon.getWidth() * 6 / 100));
      }

      this.passwordField.setWidth(fieldWidth);
      this.passwordField.resetSelection();
      this.passwordField.setWidthHint(controlFont.getLineHeight() + 8);
      this.passwordField.autoClose = true;
      this.passwordField.disableCommands();
      // Screens taller than 280 pixels get the long terms text, and the others get the short one.
      String tncText = Localizer.findKey(Screen.height > 280?"REGISTER_TEXT":"REGISTER_TEXT_LITE");
      TextLabel label = new TextLabel(tncText, (short)(this.screenWidth - 10), controlFont);
      label.altFont = true;
      label.leftAligned = true;
      label.reversed = true;
      this.acceptTerms = new CheckBox(Localizer.findKey("ACCEPT_TERMS"));
      this.acceptTerms.setFont(Fonts.boldSmall());
      this.acceptTerms.color = 0;
      TextElement labelControl = new TextElement(Localizer.findKey("REGISTER"), font);
      labelControl.highlightColor = 16777215;
      labelControl.borderColor = 16777215;
      this.setAlignment((byte)0);
      // Each item sits on its own row, separated by small spacer items.
      this.addItem(new Spacer((short)5, (short)3));
      this.addItem(labelControl);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)3));
      this.newRow();
      this.addItem(label);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)6));
      this.newRow();
      this.addItem(emailLabel);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)3));
      this.newRow();
      this.addItem(this.emailField);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)6));
      this.newRow();
      this.addItem(passwordLabel);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)3));
      this.newRow();
      this.addItem(this.passwordField);
      this.newRow();
      this.addItem(new Spacer((short)1, (short)6));
      this.newRow();
      this.addItem(this.acceptTerms);
   }

   public final boolean onResult(Object result) {
      // Results are matched by reference (==) against the strings findKey returns, not by equals.
      if(Localizer.findKey("REGISTER_ACTION") == result) {
         if(this.acceptTerms.checked) {
            // The checks run in order (terms accepted, email valid, password non-empty), and the
            // first one that fails shows its error and stops.
            if(!DownloadSink.isValidEmail(this.emailField.documentText())) {
               this.showErrorDialog(Localizer.findKey(String.valueOf(65)));
            } else if(this.passwordField.documentText().length() == 0) {
               this.showErrorDialog(Localizer.findKey("ERROR_PASSWORD_EMPTY"));
            } else {
               try {
                  // The progress display is restarted for each step and cancelled after it, and
                  // any exception from either step goes to DataAdapter.report.
                  TransferProgress.getInstance().restart(SyncClient.getInstance(), "TESTING_CONNECTION", this);
                  SyncClient.getInstance().checkConnection(false);
                  TransferProgress.getInstance().cancel();
                  TransferProgress.getInstance().restart(SyncClient.getInstance(), "PROCESS_REGISTER", this);
                  byte status = SyncClient.getInstance().setMessageStatus(this.emailField.documentText(), this.passwordField.documentText(), this.domain);
                  TransferProgress.getInstance().cancel();
                  // Status 0 means success, and any other status is itself used as the message key
                  // of the error shown.
                  if(status == 0) {
                     // On success, the connection notice replaces the OK dialog when that notice
                     // is configured.
                     if(!this.showConnectionWarning()) {
                        MessageDialog.show(this, Localizer.findKey("MESSAGE"), Localizer.findKey("REGISTER_OK"), new SoftKeyItem(Localizer.findKey("OK"), null, this, new ViewDetailsAction(this)));
                     }
                  } else {
                     this.showErrorDialog(Localizer.findKey(String.valueOf(status)));
                  }
               } catch (Throwable error) {
                  DataAdapter.report(error, this);
               }
            }
         } else {
            this.showErrorDialog(Localizer.findKey("ERROR_ACCEPT_SERVICE"));
         }
      } else if(Localizer.findKey("REGISTER_YES") == result) {
         this.onLayerDone();
      } else if(Localizer.findKey("ALREADY_REGISTERED") == result) {
         // Opens a warning whose REGISTER_YES answer ends this layer and whose REGISTER_NO answer
         // clears the saved login.
         MessageDialog.show(this, Localizer.findKey("ERROR"), Localizer.findKey("WARNING_NO_REGISTER"), Localizer.findKey("WARNING_NO_REGISTER_VERB"), 16711680, new SoftKeyItem(Localizer.findKey("REGISTER_YES"), Localizer.findKey("REGISTER_NO"), this, this));
      } else if(Localizer.findKey("REGISTER_NO") == result) {
         SyncClient.getInstance();
         SyncClient.clearSavedLogin();
         if(!this.showConnectionWarning()) {
            (new LoginForm()).refresh();
         }
      }

      return true;
   }

   /**
    * Shows an alert leading to a LoginForm prefilled with the entered email and password, but only
    * when CONNECTION_TEXT is non-empty. It returns true if it showed the alert, so callers skip
    * their own next screen.
    */
   private boolean showConnectionWarning() {
      String connectionMsg = Localizer.findKey("CONNECTION_TEXT");
      boolean result = false;
      if(connectionMsg != null && connectionMsg.length() > 0) {
         AlertScreen form = new AlertScreen(new LoginForm(this.emailField.documentText(), this.passwordField.documentText()), connectionMsg + Localizer.findKey("CONNECTION_TEXT2"));
         form.refresh();
         result = true;
      }

      return result;
   }
}
