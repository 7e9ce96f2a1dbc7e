package coldfusion.ai.mcp.client.transport;

import io.modelcontextprotocol.spec.McpClientTransport;

/** The SDK transport of an MCP client, with the server URL for HTTP (null for stdio). */
public class McpTransportWrapper {
    private final McpClientTransport transport;
    private final String url;

    public McpTransportWrapper(McpClientTransport transport, String url) {
        this.transport = transport;
        this.url = url;
    }

    /**
     * For stdio transports, which have no server URL; getUrl then returns null.
     */
    public McpTransportWrapper(McpClientTransport transport) {
        this(transport, null);
    }

    public McpClientTransport getInternalTransport() {
        return transport;
    }

    public String getUrl() {
        return url;
    }
}
