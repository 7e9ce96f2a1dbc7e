package coldfusion.tagext;

import coldfusion.runtime.NeoException;

/** Writing a tag's output to the response failed. */
public class OutputException extends NeoException {
    public String rootCause;

    public OutputException(Throwable cause) {
        // cause must not be null; a null message is stored as the text "null".
        rootCause = String.valueOf(cause.getMessage());
        initCause(cause);
    }
}
