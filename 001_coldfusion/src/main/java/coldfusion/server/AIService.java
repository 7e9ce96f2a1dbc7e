package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The AI features' settings (neo-ai.xml) and the MCP clients registered by name. */
public class AIService extends ModuleService {
    private final Map<String, Object> mcpClients = new ConcurrentHashMap<>();

    public AIService() {
        super("neo-ai.xml");
    }

    public void registerMCPClient(String name, Object client) {
        mcpClients.put(name, client);
    }

    /** The MCP client registered under name. */
    public Object getMCPClientWrapper(String name) {
        Object client = mcpClients.get(name);
        if (client == null) throw new IllegalArgumentException("No MCP client is registered as " + name + ".");
        return client;
    }
}
