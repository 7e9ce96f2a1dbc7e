package coldfusion.cloud.gcp.pubsub;

import java.util.List;

/**
 * List.of makes the scope list immutable.
 */
public final class PubSubConstants {
    /** The OAuth scopes Pub/Sub clients are given. */
    public static final List<String> GCP_PUBSUB_SCOPES = List.of("https://www.googleapis.com/auth/pubsub",
            "https://www.googleapis.com/auth/cloud-platform");

    private PubSubConstants() {
    }
}
