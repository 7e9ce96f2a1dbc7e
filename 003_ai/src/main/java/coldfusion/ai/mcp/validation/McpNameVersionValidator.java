package coldfusion.ai.mcp.validation;

import coldfusion.ai.AIExceptions;

import java.util.regex.Pattern;

/** The names and versions an MCP client may give itself. */
public final class McpNameVersionValidator {
    /**
     * One leading letter or digit plus up to 99 more: "My Server 2" matches; "_srv" and a
     * 101-character name do not.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9 ._-]{0,99}");
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+){0,2}([-+][0-9A-Za-z.-]+)?");

    private McpNameVersionValidator() {
    }

    /** Letters, digits, space, dot, underscore and hyphen, 1 to 100, starting with a letter or digit. */
    public static void validateServerName(String name) {
        if (!NAME.matcher(name).matches()) {
            throw new AIExceptions.MCPServerConfigurationException("name",
                    "use 1 to 100 letters, digits, spaces, dots, underscores or hyphens, starting with a letter or digit");
        }
    }

    /** A version such as 1, 1.2 or 1.2.3, with an optional -label or +build. */
    public static void validateServerVersion(String version) {
        if (!VERSION.matcher(version).matches()) {
            throw new AIExceptions.MCPServerConfigurationException("version", "use a version such as 1.0.0");
        }
    }
}
