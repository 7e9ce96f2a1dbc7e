/*
 * String checks for Pub/Sub code; isNullOrEmpty treats whitespace-only text as empty.
 */
package coldfusion.cloud.gcp.pubsub.utils;

public final class PubSubServiceUtils {
    private PubSubServiceUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
