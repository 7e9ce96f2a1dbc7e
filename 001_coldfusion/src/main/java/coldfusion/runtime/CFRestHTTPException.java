package coldfusion.runtime;

/** A failure of a REST request, carrying what the resource threw. */
public class CFRestHTTPException extends NeoException {
    public CFRestHTTPException(Throwable cause) {
        super(String.valueOf(cause.getMessage()));
        initCause(cause);
    }
}
