package coldfusion.tagext.lang;

import coldfusion.runtime.NeoException;

/** A document tag failed; the cause says why. */
public class DocumentTagException extends NeoException {
    public DocumentTagException(Throwable cause) {
        // String.valueOf turns a null message into "null"; a null cause throws
        // NullPointerException.
        super(String.valueOf(cause.getMessage()));
        initCause(cause);
    }
}
