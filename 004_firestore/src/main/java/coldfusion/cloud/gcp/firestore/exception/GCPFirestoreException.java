/*
 * The unchecked exception for failed Firestore requests; the two-argument form keeps the
 * underlying failure as its cause.
 */
package coldfusion.cloud.gcp.firestore.exception;

/** A Firestore request failed. */
public class GCPFirestoreException extends RuntimeException {
    public GCPFirestoreException(String message) {
        super(message);
    }

    public GCPFirestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
