/*
 * A runtime exception carrying a byte error code; its message text is looked up by the code's
 * decimal string through Localizer.findKey.
 */
package unnamed;

public final class CodedException extends RuntimeException {
    public byte code;

    public CodedException(byte errorCode) {
        this(errorCode, null);
    }

    public CodedException(byte errorCode, String message) {
        super(message);
        this.code = errorCode;
    }

    /**
     * With both parts present the message reads prefix:message; with no message it is the code's
     * text, or else the text for code 1.
     */
    public final String getMessage() {
        String baseMessage = super.getMessage();
        String errorPrefix = Localizer.findKey(String.valueOf(this.code));
        
        if (baseMessage != null) {
            if (errorPrefix != null) {
                baseMessage = errorPrefix + ':' + baseMessage;
            }
            return baseMessage;
        }
        
        return errorPrefix != null ? errorPrefix : Localizer.findKey(String.valueOf((byte)1));
    }
}
