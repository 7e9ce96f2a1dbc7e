package coldfusion.util;

/** Carries a throwable, checked or not, through code that declares no exceptions. */
public class RuntimeWrapper extends RuntimeException {
    public RuntimeWrapper(Throwable cause) {
        // cause must not be null; its message becomes this exception's message.
        super(cause.getMessage(), cause);
    }
}
