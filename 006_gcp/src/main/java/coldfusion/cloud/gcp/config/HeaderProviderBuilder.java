package coldfusion.cloud.gcp.config;

/** The extra headers a page asks a client to send. */
public class HeaderProviderBuilder {
    /**
     * Set once by the constructor; FixedHeaderProvider always passes FIXED.
     */
    private final HeaderProviderType type;

    public HeaderProviderBuilder(HeaderProviderType type) {
        this.type = type;
    }

    public HeaderProviderType getType() {
        return type;
    }
}
