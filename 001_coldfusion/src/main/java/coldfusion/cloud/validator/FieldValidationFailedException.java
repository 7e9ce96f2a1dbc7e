package coldfusion.cloud.validator;

/** A configuration value failed its field's checks. */
public class FieldValidationFailedException extends RuntimeException {
    /**
     * Unchecked, so it passes out of setters and lambdas without being declared.
     */
    public FieldValidationFailedException(String message) {
        super(message);
    }

    public FieldValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
