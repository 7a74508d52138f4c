package unnamed;

/**
 * Wrapper exception whose message is a localized string.
 * 
 */
public final class LocalizedException extends RuntimeException {
    /**
     * Localized error message code.
     */
    public byte code;

    /**
     * Convenience constructor that allocates the exception without a detail message.
     * 
     * @param type error type
     */
    public LocalizedException(byte type) {
        this(type, null);
    }

    /**
     * Constructor initializes exception type and detail message.
     * 
     * @param type error type
     * @param message detailed description message
     */
    public LocalizedException(byte type, String message) {
        super(message);
        this.code = type;
    }

    public final String getMessage() {
        String detailMessage = super.getMessage();

        // The code is looked up as its decimal string, e.g. code -3 uses key "-3".
        String localizedMessage = Localizer.findKey(String.valueOf(code));
        if (detailMessage == null) {
            return localizedMessage;
        }
        // Gives the translation, ": " and the detail; a missing translation is appended as "null".
        return new StringBuffer().append(localizedMessage).append(": ").append(detailMessage).toString();

    }
}
