/*
 * A registration screen. The constructor builds a menu and lays out a title, a message, email and
 * password fields and a terms checkbox, each on its own row with spacers between. onCommand
 * recognizes commands by reference equality with the strings Localizer returns, so the command
 * object must be that same instance. Registering checks the fields, then runs a connection check
 * and the register call under the status bar, and ends in help, a success dialog or an error text
 * chosen by the numeric result. The already-registered path asks for confirmation, then either
 * stays on this form or closes the mail client and moves to help or login.
 */
package unnamed;

import com.quasalio.Midlet;

/** Collects the basic information for the <i>silent</i> registration
    process. */
public final class RegisterForm extends Form2 implements CommandListener {
    String email;
    private String password;
    TextField emailField, passwordField;
    private CheckBox acceptBox;
    
    public RegisterForm(String email, String password) {
        this.email = email;
        this.password = password;
        // With showSymbolTable on, the right menu holds INSERT_SYMBOL and ALREADY_REGISTERED;
        // otherwise ALREADY_REGISTERED is the second command itself.
        if (Midlet.getConfigurationPropertyBoolean("showSymbolTable")) {
            add(new Menu(Localizer.findKey("REGISTER_ACTION"),
                    Localizer.findKey("MENU"), null, new String[] {
                    "INSERT_SYMBOL",
                    "ALREADY_REGISTERED"
            }, this, this));
        } else {
            add(new Menu(Localizer.findKey("REGISTER_ACTION"),
                    Localizer.findKey("ALREADY_REGISTERED"), this, this));
        }

        // setLayout is static, so the value is set on Menu itself and not on the menu just added.
        Menu.setLayout((byte) 5);
        // Labels take 80% of the form width; fields take 93% of the top bar image width when the
        // theme has that image. Example: a form 240 wide gives labels 192 wide, and an image 200
        // wide gives fields 186 wide with a 12-pixel indent.
        short fieldWidth = (short)(width * 80 / 100);
        short textWidth = fieldWidth;
        Drawable textImage = ThemeImages.getInstance().getTopBarImage(false);
        if (ThemeImages.getInstance().getTopBarImage(false) != null) {
        	textWidth = (short) (textImage.getWidth() * 93 / 100);
        }

        Font2 titleFont = Display2.getBodyFont();
        Font2 bodyFont = Display2.getSmallFont();
        Label emailLabel = TextFieldFactory.createPlainLabel("EMAIL_LABEL",
                titleFont, fieldWidth);
        emailLabel.padding = 20;
        Label passwordLabel = TextFieldFactory.createPlainLabel("PWD_LABEL",
                titleFont, fieldWidth);
        passwordLabel.padding = 20;
        
        emailField = TextFieldFactory.createTextField(bodyFont, ContactStore.getDomains(), textWidth);
        if (textImage != null) {
        	emailField.setIndent((short)(textImage.getWidth() * 6 / 100));
        }
        emailField.setWidth(textWidth);
        emailField.setMargin(bodyFont.getHeight() + 8);
        emailField.singleLine = true;
        emailField.init();

        passwordField = TextFieldFactory.createTextField(bodyFont, null, textWidth);
        if (textImage != null) {
        	passwordField.setIndent((short)(textImage.getWidth() * 6 / 100));
        }
        passwordField.setWidth(textWidth);
        passwordField.clearSelection();
        passwordField.setMargin(bodyFont.getHeight() + 8);
        passwordField.singleLine = true;
        passwordField.init();

        // Devices taller than 280 pixels get the longer registration text.
        StringItem message = new StringItem(Localizer.findKey(
                (Device.height > 280?"REGISTER_TEXT":"REGISTER_TEXT_LITE")),
                (short)(width - 10), bodyFont);
        message.bold = true; message.centered = true; message.wrap = true;

        acceptBox = new CheckBox(Localizer.findKey("ACCEPT_TERMS"));
        acceptBox.setFont(Display2.getCommandFont());
        acceptBox.index = 0;

        Label registerTitle = new Label(Localizer.findKey("REGISTER"), titleFont);
        registerTitle.innerColor = 16777215;
        registerTitle.borderColor = 16777215;

        // Row 0 holds the title, and each later addDefaultRow starts a new row, so every item sits
        // on its own line.
        addRow((byte)0);
        add(new Spacer((short)5, (short)3));
        add(registerTitle);

        addDefaultRow();
        add(new Spacer((short)1, (short)3));
        addDefaultRow();
        add(message);
        addDefaultRow();
        add(new Spacer((short)1, (short)6));
        addDefaultRow();
        add(emailLabel);
        addDefaultRow();
        add(new Spacer((short)1, (short)3));
        addDefaultRow();
        add(emailField);
        addDefaultRow();
        add(new Spacer((short)1, (short)6));
        addDefaultRow();
        add(passwordLabel);
        addDefaultRow();
        add(new Spacer((short)1, (short)3));
        addDefaultRow();
        add(passwordField);
        addDefaultRow();
        add(new Spacer((short)1, (short)6));
        addDefaultRow();
        add(acceptBox);
    }

    public final boolean onCommand(Object o) {
        if (Localizer.findKey("REGISTER_ACTION") == o) {
            // The checks run in order: terms accepted, email valid, password not empty. The first
            // failure shows its error and stops.
            if (acceptBox.checked) {
                if (!EmailCommand.isValidEmail(emailField.getText())) {
                    // The text for an invalid email is looked up under the numeric key 65, the
                    // same scheme used for register result codes.
                    showError(Localizer.findKey(String.valueOf(65)));
                } else if (passwordField.getText().length() == 0) {
                    showError(Localizer.findKey("ERROR_PASSWORD_EMPTY"));
                } else {
                    try {
                    	// Check if the connection settings are ok.
                        StatusBar.getInstance().startCheckedOperation(
                        		MailClient.getInstance(), "TESTING_CONNECTION", this);
                        // LINT: include username too?
                        MailClient.getInstance().setOnline(false);
                        // This cancel ends only the connection check's progress; a second
                        // operation covers the registration call.
                        StatusBar.getInstance().cancel();
                        // LINT: progress dialogs are not very creative
                        // lint: animate the arrows like redial in a Nokia
                        StatusBar.getInstance().startCheckedOperation(
                        		MailClient.getInstance(), "PROCESS_REGISTER", this);
                        // Sends the typed email and password along with the password given to the
                        // constructor. 0 means success; any other code selects its error text by
                        // number.
                        byte result = MailClient.getInstance().register(
                        		emailField.getText(), passwordField.getText(),
                        		password);
                        StatusBar.getInstance().cancel();
                        if (result == 0) {
                            // show the user that he is registered
                            if (!openHelp()) {
                                Dialog.show(this, Localizer.findKey("MESSAGE"),
                                        Localizer.findKey("REGISTER_OK"),
                                        new Menu(Localizer.findKey("OK"), null,
                                        this, new EmailCommand(this))
                                );
                            }
                        } else {
                            showError(Localizer.findKey(
                                    String.valueOf(result)));
                        }
                    } catch (Throwable t) {
                        // Any Throwable in this sequence, including those from the mail client, is
                        // logged rather than passed on.
                        ErrorLogger.log(t, this);
                    }
                }
            } else {
                showError(Localizer.findKey("ERROR_ACCEPT_SERVICE"));
            }
        } else if (Localizer.findKey("REGISTER_YES") == o) {
            // try again
            dismiss();
        } else if (Localizer.findKey("ALREADY_REGISTERED") == o) {
            Dialog.show(this, Localizer.findKey("ERROR"),
                    Localizer.findKey("WARNING_NO_REGISTER"),
                    Localizer.findKey("WARNING_NO_REGISTER_VERB"),
                    16711680, new Menu(
                    Localizer.findKey("REGISTER_YES"),
                    Localizer.findKey("REGISTER_NO"), this, this));
        } else if (Localizer.findKey("REGISTER_NO") == o) {
            MailClient.getInstance(); MailClient.close();
            // When there is no connection help text, this falls back to a login screen filled in
            // with the constructor's email.
            if (!openHelp()) {
            	(new LoginScreen(email)).refresh();
            }
        }
        return true;
    }

    private boolean openHelp() {
        String helpText = Localizer.findKey("CONNECTION_TEXT");
        // Help is shown only when CONNECTION_TEXT is non-empty, and its LoginScreen is filled in
        // with what the user typed. The return value tells callers whether to fall back.
        if (helpText != null && helpText.length() > 0) {
            (new HelpScreen(new LoginScreen(email, emailField.getText(),
                    passwordField.getText()), (helpText +
                    Localizer.findKey("CONNECTION_TEXT2")))).refresh();
            return true;
        }
        return false;
    }
}
