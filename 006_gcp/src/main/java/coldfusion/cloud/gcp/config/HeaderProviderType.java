package coldfusion.cloud.gcp.config;

/** How a client gets the extra headers it sends: fixed ones, or none. */
public enum HeaderProviderType {
    /**
     * FIXED goes with FixedHeaderProvider, the type that carries a header map.
     */
    FIXED, NONE
}
