package unnamed;

/**
 * On any choice it opens the login screen with the version, email and password from the
 * registration form.
 */
public final class EmailCommand implements ChoiceListener {

    private RegisterForm form;

    EmailCommand(RegisterForm f) {
        this.form = f;
    }

    public final boolean onChoice(Object choice) {
        // create and show the login screen
        new LoginScreen(this.form.version, (this.form.emailField).getValue(), (this.form.passwordField).getValue()).refresh();
        return true;
    }

    public EmailCommand() {
    }

    /**
     * Tests for a list of email addresses which one is not valid.
     */
    public static String findInvalidEmail(String emails) {
        boolean allValid = true;
        Tokenizer tokens = new Tokenizer(emails, ", ");
        String currentEmail = null;
        while (tokens.hasMoreTokens()
                && allValid) {
            currentEmail = tokens.nextToken().trim();
            if (currentEmail.length() > 0) {
                allValid = isValidEmail(currentEmail);
            }
        }
        if (allValid) {
            return null;
        }
        return currentEmail;
    }

    /***
     * Tests for an email address to be in valid format.
     * The form of the domain name is ProblemDomain.TLD, the User name form is free form.
     * Right now generously accepting serial TLDs e.g. ProblemDomain.CO.UK is also possible.
     *
     * @param email the address to test
     * @return whether the address is valid
     */
    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        }
        int index = email.indexOf('@');

        //	there must be one @ and ONLY one
        if (index == 0
                || index == -1
                || index != email.lastIndexOf('@')) {
            return false;
        }

        //	there must be a dot for the ProblemDomain ext in the string
        int dot = email.lastIndexOf('.');
        if (index > dot
                || ((email.length() - dot) - 1) < 2
                || dot - index <= 1
        ) {
            return false;
        }

        String userName = email.substring(0, index);
        String problemDomain = email.substring(index + 1);

        //	the userName may contain alphanumerics and some special characters
        boolean result = true;

        result = isValidUserName(userName);

        if (result) {
            result = isValidTLD(problemDomain);
        }

        return result;
    }

    private static boolean isValidUserName(String userName) {
        //	the userName may contain these
        String atSign = "!#$%&'*+-/=?^_`{|}~."
                //	 alphanums
                + "abcdefghijklmnopqrstuvwxyz" +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "0123456789";

        // The user name cannot be empty here, because '@' is never at index 0.
        char c = userName.charAt(0);
        // The first character may be alphanumeric or any listed special character except '.'.
        boolean result = atSign.indexOf(c) != -1
                //	the string cannot start with a .
                && c != '.'
                || c >= 'a' && c <= 'z'
                || c >= 'A' && c <= 'Z'
                || c >= '0' && c <= '9';
        for (int i = 1; i < userName.length() && result; ++i) {
            c = userName.charAt(i);
            result = atSign.indexOf(c) != -1
                    || c >= 'a' && c <= 'z'
                    || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9';
        }
        return result;
    }

    /**
     * Checks every label except the last. For "mail.example.com", only "mail" and "example" are
     * checked here, each needing 1 to 63 characters, a letter or digit first, then alphanumerics
     * or '-'.
     */
    private static boolean isValidTLD(String problemDomain) {

        boolean result = true;

        Tokenizer idents = new Tokenizer(problemDomain, '.');
        String ident;
        int identLength;
        char c;

        final int length = idents.tokens.size() - 1;

        //	everything except the last ident must be less or equal 63 characters
        for (int i = 0; i < length && result; ++i) {
            ident = idents.nextToken();
            identLength = ident.length();
            if (identLength == 0
                    || identLength > 63) {
                result = false;
            } else {

                c = ident.charAt(0);  //	labels cannot start with a hyphen
                result = (c >= 'a' && c <= 'z'
                        || c >= 'A' && c <= 'Z'
                        || c >= '0' && c <= '9');
                for (int j = 1; j < identLength && result; ++j) {
                    c = ident.charAt(j);  //	labels can contain only alphanums and hyphens
                    result = (c >= 'a' && c <= 'z'
                            || c >= 'A' && c <= 'Z'
                            || c >= '0' && c <= '9'
                            || c == '-');
                }
            }
        }
        return result;
    }
}
