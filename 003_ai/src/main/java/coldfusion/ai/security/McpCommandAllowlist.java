package coldfusion.ai.security;

import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands the administrator allows MCP servers to be started with over stdio: setting
 * mcpCommandAllowlist of neo-ai.xml, comma-separated.
 */
public enum McpCommandAllowlist {
    INSTANCE;

    public List<String> get() {
        String setting = ServiceFactory.getAIService().getSetting("mcpCommandAllowlist");
        List<String> commands = new ArrayList<>();
        // Entries are trimmed and blank ones dropped: " node, ,python " gives [node, python]; no
        // setting gives an empty list.
        if (setting != null) for (String c : setting.split(",")) if (!c.isBlank()) commands.add(c.trim());
        return commands;
    }
}
