package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.consumer.McpStdioTransportConfigConsumer;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.SystemInfo;

import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builder wrapper for MCP STDIO transport configuration.
 * Provides a CFML-like interface for configuring stdio-based MCP transports.
 *
 * <h2>Usage Example</h2>
 * <pre>
 * // Basic STDIO transport
 * var transport = new McpStdioTransportBuilderWrapper()
 *     .command("npx")
 *     .args("-y", "@modelcontextprotocol/server-filesystem", "/path/to/files")
 *     .build();
 *
 * // Filesystem server with environment variables
 * var transport = new McpStdioTransportBuilderWrapper()
 *     .command("npx")
 *     .args("-y", "@modelcontextprotocol/server-filesystem", "/path/to/files")
 *     .addEnvVar("NODE_ENV", "production")
 *     .addEnvVar("DEBUG", "mcp:*")
 *     .build();
 *
 * // Configure from CFML struct
 * var config = {
 *     "command": "npx",
 *     "args": ["-y", "@modelcontextprotocol/server-filesystem", "/files"],
 *     "env": {"NODE_ENV": "production"}
 * };
 * var transport = new McpStdioTransportBuilderWrapper()
 *     .configure(config)
 *     .build();
 * </pre>
 */
public class McpStdioTransportBuilderWrapper {

    private String command;
    private final List<String> args = new ArrayList<>();
    private final Map<String, String> env = new HashMap<>();

    /**
     * Set the command to execute
     *
     * @param command The command to execute (e.g., "npx", "node", "python")
     * @return This builder instance
     * @throws AIExceptions.MCPStdioCommandEmptyException if command is null or empty
     */
    public McpStdioTransportBuilderWrapper command(String command) {
        if (command == null) {
            throw new AIExceptions.MCPStdioCommandEmptyException(null);
        }

        if (command.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioCommandEmptyException(command);
        }

        // Stored trimmed; build() validates and normalizes it further.
        this.command = command.trim();
        return this;
    }

    /**
     * Set command arguments using varargs
     *
     * @param args Command arguments
     * @return This builder instance
     */
    public McpStdioTransportBuilderWrapper args(String... args) {
        if (args == null) {
            throw new AIExceptions.MCPStdioArgumentsListNullException();
        }

        for (String arg : args) {
            if (arg == null) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(null);
            }
            if (arg.trim().isEmpty()) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(arg);
            }
            // Arguments accumulate across calls and are never cleared; if a later one is bad, the
            // earlier ones in the same call stay added.
            this.args.add(arg.trim());
        }
        return this;
    }

    /**
     * Set command arguments using a List
     *
     * @param args List of command arguments
     * @return This builder instance
     */
    public McpStdioTransportBuilderWrapper args(List<String> args) {
        if (args == null) {
            throw new AIExceptions.MCPStdioArgumentsListNullException();
        }

        for (String arg : args) {
            if (arg == null) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(null);
            }
            if (arg.trim().isEmpty()) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(arg);
            }
            this.args.add(arg.trim());
        }
        return this;
    }

    /**
     * Set command arguments from a CFML object (e.g. java array, Array, List)
     *
     * @param args Object containing command arguments
     * @return This builder instance
     */
    public McpStdioTransportBuilderWrapper args(Object args) {
        if (args == null) {
            throw new AIExceptions.MCPStdioArgumentsListNullException();
        }

        if (args instanceof List<?>) {
            // Only handle List<String> for now
            List<String> argsList = (List<String>) args;
            return args(argsList);
        } else if (args instanceof String[]) {
            return args((String[]) args);
        } else {
            throw new AIExceptions.MCPStdioArgumentsTypeException(args.getClass().getSimpleName());
        }
    }

    /**
     * Add a single argument
     *
     * @param arg Argument to add
     * @return This builder instance
     */
    public McpStdioTransportBuilderWrapper arg(String arg) {
        if (arg == null) {
            throw new AIExceptions.MCPStdioArgumentEmptyException(null);
        }

        if (arg.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioArgumentEmptyException(arg);
        }

        this.args.add(arg.trim());
        return this;
    }

    /**
     * Set environment variables from a Map
     *
     * @param env Map of environment variables
     * @return This builder instance
     * @throws AIExceptions.MCPStdioEnvKeyEmptyException if an environment variable name is null or empty
     */
    public McpStdioTransportBuilderWrapper env(Map<String, String> env) {
        if (env == null) {
            throw new AIExceptions.MCPStdioEnvironmentMapNullException();
        }

        // Entries before a bad or denied key are already stored when the exception is thrown.
        for (Map.Entry<String, String> entry : env.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key == null || key.trim().isEmpty()) {
                throw new AIExceptions.MCPStdioEnvKeyEmptyException(key);
            }

            if (value == null) {
                throw new AIExceptions.MCPStdioEnvValueNullException(key);
            }

            putEnvVar(key.trim(), value);
        }
        return this;
    }

    /**
     * Set environment variables from a CFML object (e.g., struct)
     *
     * @param env Object containing environment variables
     * @return This builder instance
     */
    public McpStdioTransportBuilderWrapper env(Object env) {
        if (env == null) {
            throw new AIExceptions.MCPStdioEnvironmentMapNullException();
        }

        if (env instanceof Map<?, ?> envMap) {
            // Rely on the strongly-typed env(Map<String,String>) overload for deeper validation.
            @SuppressWarnings("unchecked")
            Map<String, String> typed = (Map<String, String>) envMap;
            return env(typed);
        }
        throw new AIExceptions.MCPStdioEnvironmentTypeException(env.getClass().getSimpleName());
    }

    /**
     * Add a single environment variable
     *
     * @param key Environment variable name
     * @param value Environment variable value
     * @return This builder instance
     * @throws AIExceptions.MCPStdioEnvKeyEmptyException if key is null or empty
     */
    public McpStdioTransportBuilderWrapper addEnvVar(String key, String value) {
        if (key == null || key.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioEnvKeyEmptyException(key);
        }
        if (value == null) {
            throw new AIExceptions.MCPStdioEnvValueNullException(key);
        }

        putEnvVar(key.trim(), value);
        return this;
    }

    /**
     * Single chokepoint that writes an environment variable into the builder's map. Any blocked
     * variable is logged to the security log (key only) and rejected with
     * {@link AIExceptions.MCPStdioEnvironmentVariableNotAllowedException} - the raw value is never
     * logged or echoed back.
     */
    private void putEnvVar(String trimmedKey, String value) {
        // The denylist match is on the trimmed key, so every entry path must trim first. Windows
        // reads variable names without case, so there the key is matched in upper case.
        if (AIConstants.MCP_STDIO_ENV_DENYLIST.contains(SystemInfo.isWindows() ? trimmedKey.toUpperCase(Locale.ROOT) : trimmedKey)) {
            // Key only, never the value (may carry credentials)
            CFLogs.SECURITY_LOG.warn(AiUtils.getLocalizedMessage("mcp.stdio.security.warn.envvar.rejected", trimmedKey));
            throw new AIExceptions.MCPStdioEnvironmentVariableNotAllowedException(trimmedKey);
        }
        this.env.put(trimmedKey, value);
    }

    /**
     * Configure the transport from a CFML struct
     *
     * @param configStruct Configuration struct containing transport settings
     * @return This builder instance
     */
    public McpStdioTransportBuilderWrapper configure(Struct configStruct) {
        try {
            ValidatorFiller.INSTANCE.fillObject(this, configStruct, McpStdioTransportConfigConsumer.getConsumerMap());
            return this;
        }
        catch (AIExceptions.MCPServerConfigurationException e) {
            throw e;
        }
        catch (Exception e) {
            // Unlike the HTTP builder, the underlying message is kept in the wrapped error.
            throw new AIExceptions.MCPServerConfigurationException("configure from struct", "Error configuring STDIO transport: " + e.getMessage());
        }
    }

    /**
     * Build the transport wrapper
     *
     * @return McpTransportWrapper with configured stdio transport
     * @throws AIExceptions.MCPStdioCommandEmptyException if command is not set
     */
    public McpTransportWrapper build() {
        if (command == null || command.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioCommandEmptyException(command);
        }

        // Check and normalize the command before handing it to ServerParameters.
        String safeCommand = StdioCommandSecurityValidator.validateCommand(command);

        // Log stdio transport creation at DEBUG level. Argument values may include secrets,
        // so only their count is logged.
        CFLogs.SERVER_LOG.debug(AiUtils.getLocalizedMessage("mcp.stdio.debug.command.spawn",
                safeCommand, args.size()));

        var builder = new ServerParameters.Builder(safeCommand);

        // Empty args and env are left unset so the SDK defaults apply.
        if (!args.isEmpty()) {
            builder.args(args);
        }

        if (!env.isEmpty()) {
            builder.env(env);
        }

        return new McpTransportWrapper(new StdioClientTransport(builder.build()));
    }
}
