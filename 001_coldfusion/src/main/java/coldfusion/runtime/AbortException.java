package coldfusion.runtime;

/** Stops the page: the request ends normally with the output written so far. */
public class AbortException extends NeoException {
    /**
     * Every abort carries this same message.
     */
    public AbortException() {
        super("The request was aborted.");
    }
}
