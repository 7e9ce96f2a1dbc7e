package coldfusion.cloud.gcp.pubsub.impl;

/** The Pub/Sub client; here the owner of the Pub/Sub messages (messages.properties of this package). */
public final class PubSubClientImpl {
    /**
     * Private constructor: other classes cannot create one.
     */
    private PubSubClientImpl() {
    }
}
