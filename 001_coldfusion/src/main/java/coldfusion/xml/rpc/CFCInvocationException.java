package coldfusion.xml.rpc;

import coldfusion.runtime.NeoException;

/** A component method called remotely failed; the cause is what it threw. */
public class CFCInvocationException extends NeoException {
    public CFCInvocationException(Throwable cause) {
        // String.valueOf turns a null message into "null"; a null cause throws
        // NullPointerException.
        super(String.valueOf(cause.getMessage()));
        initCause(cause);
    }
}
