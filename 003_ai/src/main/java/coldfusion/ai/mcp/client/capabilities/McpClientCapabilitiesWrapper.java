package coldfusion.ai.mcp.client.capabilities;

import io.modelcontextprotocol.spec.McpSchema;

/** What an MCP client tells servers it can do. */
public class McpClientCapabilitiesWrapper {
    private final McpSchema.ClientCapabilities capabilities;

    public McpClientCapabilitiesWrapper(McpSchema.ClientCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Returns the SDK object passed to the constructor itself, not a copy.
     */
    public McpSchema.ClientCapabilities getInternalCapabilities() {
        return capabilities;
    }
}
