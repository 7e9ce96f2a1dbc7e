/*
 * Bundles a built MCP SDK client with the transport it was made over and a resource manager for
 * that client. The manager is made once, in the constructor, and each getter returns the same
 * stored object every time.
 */
package coldfusion.ai.mcp.client;

import coldfusion.ai.mcp.client.managers.McpResourceManager;
import coldfusion.ai.mcp.client.transport.McpTransportWrapper;

import io.modelcontextprotocol.client.McpSyncClient;

/** A built MCP client as pages use it: the SDK client, its transport and its resources. */
public class McpClientWrapper {
    private final McpSyncClient client;
    private final McpTransportWrapper transportWrapper;
    private final McpResourceManager resourceManager;

    public McpClientWrapper(McpSyncClient client, McpTransportWrapper transportWrapper) {
        this.client = client;
        this.transportWrapper = transportWrapper;
        // transportWrapper must be non-null, because its URL is read here at construction to make
        // the manager.
        this.resourceManager = new McpResourceManager(transportWrapper.getUrl(), client);
    }

    public McpSyncClient getClient() {
        return client;
    }

    public McpTransportWrapper getTransportWrapper() {
        return transportWrapper;
    }

    public McpResourceManager getResourceManager() {
        return resourceManager;
    }
}
