package coldfusion.cloud.exception;

/** A cloud request's arguments are not valid. */
public class ValidationException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public ValidationException(String message) {
        super(message);
    }
}
