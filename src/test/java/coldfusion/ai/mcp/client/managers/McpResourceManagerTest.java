/*
 * Tests the resource manager of a client started over stdio through the struct configure path.
 * Each test builds its own client against a node script, after making the current request allow
 * node, and closes it in finally. The request is cleared after each test. One server lists
 * resources and the other offers only tools, so for the second, listing resources must report the
 * feature as unsupported.
 */
package coldfusion.ai.mcp.client.managers;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.mcp.client.McpClientBuilderWrapper;
import coldfusion.ai.mcp.client.McpClientWrapper;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class McpResourceManagerTest {
    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
    }

    /**
     * Relative script paths are made absolute before they go into args; further args follow the
     * script.
     */
    private static McpClientWrapper client(String script, String... args) {
        coldfusion.ai.mcp.client.McpServers.applicationAllowingNode();
        Struct transport = new Struct();
        transport.put("type", "stdio");
        transport.put("command", "node");
        Array list = new Array();
        list.add(Path.of(script).toAbsolutePath().toString());
        list.addAll(List.of(args));
        transport.put("args", list);
        Struct config = new Struct();
        config.put("transport", transport);
        // Element 0 of the list configure answers is the only client built.
        return (McpClientWrapper) ((List<?>) new McpClientBuilderWrapper().configure(config)).get(0);
    }

    @Test
    void listsAndReadsTheServersResources() {
        McpClientWrapper client = client("node_modules/@modelcontextprotocol/server-everything/dist/index.js", "stdio");
        try {
            McpResourceManager resources = client.getResourceManager();
            List<?> listed = (List<?>) resources.listResources().get("resources");
            assertFalse(listed.isEmpty());
            // Takes the first listed resource's uri as a known-good address for the reads below.
            String uri = (String) ((Map<?, ?>) listed.get(0)).get("uri");
            // Spaces are added on purpose: the read must trim them and answer the bare uri.
            Struct read = resources.readResource(" " + uri + " ");
            assertEquals(uri, read.get("uri"));
            assertFalse(String.valueOf(read.get("data")).isEmpty());
            assertEquals(false, read.get("isError"));
            // A URI the server never listed is refused with its own exception.
            assertThrows(AIExceptions.MCPResourceNotAvailableException.class, () -> resources.readResource("demo://not/listed"));
            // A blank URI counts as empty once trimmed.
            assertThrows(AIExceptions.MCPResourceURIEmptyException.class, () -> resources.readResource(" "));
        } finally {
            client.getClient().closeGracefully();
        }
    }

    @Test
    void aServerWithoutResources() {
        McpClientWrapper client = client("src/test/resources/mcp/tools-only-server.mjs");
        try {
            assertThrows(AIExceptions.MCPFeatureNotSupportedException.class, () -> client.getResourceManager().listResources());
        } finally {
            client.getClient().closeGracefully();
        }
    }
}
