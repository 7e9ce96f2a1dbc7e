package coldfusion.ai.rag.exception;

import coldfusion.util.RB;

/** A failure in retrieval: loading, parsing or indexing documents. */
public class RAGException extends RuntimeException {
    public RAGException(String message) {
        super(message);
    }

    public RAGException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The text for key, with the arguments in its {0}, {1} ... */
    public static String getMessage(String key, Object... args) {
        return RB.getString(RAGException.class, key, args);
    }
}
