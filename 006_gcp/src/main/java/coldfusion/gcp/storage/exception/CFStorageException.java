/*
 * Unchecked, so storage failures propagate without throws clauses, and the second constructor
 * keeps the underlying cause.
 */
package coldfusion.gcp.storage.exception;

/** A Cloud Storage request failed. */
public class CFStorageException extends RuntimeException {
    public CFStorageException(String message) {
        super(message);
    }

    public CFStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
