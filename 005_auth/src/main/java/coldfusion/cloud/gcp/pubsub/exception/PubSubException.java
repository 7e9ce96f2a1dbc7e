/*
 * The unchecked exception for failed Pub/Sub requests, with or without the underlying cause
 * attached.
 */
package coldfusion.cloud.gcp.pubsub.exception;

/** A Pub/Sub request failed. */
public class PubSubException extends RuntimeException {
    public PubSubException(String message) {
        super(message);
    }

    public PubSubException(String message, Throwable cause) {
        super(message, cause);
    }
}
