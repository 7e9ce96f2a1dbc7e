/*
 * Carries one header map, fixed when the object is made and tagged FIXED, and getHeaders returns
 * that same map on every call.
 */
package coldfusion.cloud.gcp.config;

import java.util.Map;

/** The same headers on every request. */
public class FixedHeaderProvider extends HeaderProviderBuilder {
    private final Map<String, String> headers;

    public FixedHeaderProvider(Map<String, String> headers) {
        super(HeaderProviderType.FIXED);
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
