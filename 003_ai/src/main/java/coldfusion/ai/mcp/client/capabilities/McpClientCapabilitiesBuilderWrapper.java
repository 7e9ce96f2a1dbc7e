/*
 * A fluent wrapper over one SDK ClientCapabilities builder: each setter forwards to it and returns
 * this for chaining, and build wraps the SDK result for pages.
 */
package coldfusion.ai.mcp.client.capabilities;

import io.modelcontextprotocol.spec.McpSchema;

/** Builds client capabilities: roots, sampling and elicitation. */
public class McpClientCapabilitiesBuilderWrapper {
    private final McpSchema.ClientCapabilities.Builder builder = McpSchema.ClientCapabilities.builder();

    public McpClientCapabilitiesBuilderWrapper roots(boolean listChanged) {
        // listChanged tells servers whether this client will notify them when its roots list
        // changes.
        builder.roots(listChanged);
        return this;
    }

    public McpClientCapabilitiesBuilderWrapper sampling() {
        builder.sampling();
        return this;
    }

    public McpClientCapabilitiesBuilderWrapper elicitation() {
        builder.elicitation();
        return this;
    }

    public McpClientCapabilitiesWrapper build() {
        return new McpClientCapabilitiesWrapper(builder.build());
    }
}
