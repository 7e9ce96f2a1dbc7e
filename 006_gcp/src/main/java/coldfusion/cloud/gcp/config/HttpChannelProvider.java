package coldfusion.cloud.gcp.config;

/** The connect and read timeouts (milliseconds) of a client's HTTP connections. */
public class HttpChannelProvider {
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Both values are stored unchecked, so zero or negative timeouts pass through as given.
     */
    public HttpChannelProvider(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
