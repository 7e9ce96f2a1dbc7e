package coldfusion.runtime;

/** An error raised by an application's own code. */
public class ApplicationException extends NeoException {
    public ApplicationException() {
    }

    public ApplicationException(Throwable cause) {
        // Only the cause is given; the message is left to NeoException's no-argument constructor.
        initCause(cause);
    }

    public ApplicationException(String message, String detail) {
        super(message, detail);
    }
}
