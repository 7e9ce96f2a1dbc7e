package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesBuilderWrapper;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesWrapper;
import coldfusion.ai.mcp.client.consumer.ElicitationConsumer;
import coldfusion.ai.mcp.client.consumer.LoggingConsumer;
import coldfusion.ai.mcp.client.consumer.McpClientConfigConsumer;
import coldfusion.ai.mcp.client.consumer.McpHttpTransportConfigConsumer;
import coldfusion.ai.mcp.client.consumer.McpStdioTransportConfigConsumer;
import coldfusion.ai.mcp.client.consumer.SamplingConsumer;
import coldfusion.ai.mcp.client.consumer.ToolsChangeConsumer;
import coldfusion.ai.mcp.client.transport.McpHttpTransportBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpStdioTransportBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpTransportWrapper;
import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.ai.mcp.validation.McpNameVersionValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.security.settings.SecuritySettingException;
import coldfusion.server.ServiceFactory;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper class for MCP Client creation and configuration.
 * Provides fluent API for configuring MCP clients with transport and capabilities.
 *   Client name and version have defaults; all other settings are applied only when configured.
 *   Null values passed to the setter methods are rejected with an exception.
 *   The builder is created once a transport is set, either by constructor or by configureTransport.
 */
public class McpClientBuilderWrapper {

    // Maximum timeout in seconds (1 hour for configured values)
    private static final long MAX_TIMEOUT_SECONDS = 3600;

    /**
     * Stays null until a transport is set. Name, version, capabilities, timeouts and consumers are
     * also kept in fields and applied again in build.
     */
    private McpClient.SyncSpec mcpClientBuilder;
    /**
     * Defaults used when name or version are never set.
     */
    private String clientName = "coldfusion-mcp-client";
    private String clientVersion = "1.0.0";
    private McpTransportWrapper transportWrapper;
    private McpSchema.ClientCapabilities capabilities;
    private Duration initializationTimeout;
    private Duration requestTimeout;

    // Consumers
    private LoggingConsumer loggingConsumer;
    private SamplingConsumer samplingConsumer;
    private ElicitationConsumer elicitationConsumer;
    private ToolsChangeConsumer toolsChangeConsumer;

    /**
     * Listed only in error messages after a transport field fails validation.
     */
    private static final String ALLOWED_ATTRS_HTTP = "type, url, headers";
    private static final String ALLOWED_ATTRS_STDIO = "type, command, args, env, commandWhitelist";

    /**
     * Creates a builder bound to the given transport.
     */
    public McpClientBuilderWrapper(McpTransportWrapper transportWrapper) {
        // Fails early so the builder is never created from a null transport.
        if (transportWrapper == null) {
            throw new AIExceptions.MCPTransportWrapperNullException();
        }
        this.transportWrapper = transportWrapper;
        // Builder is initialized when transport is set
        this.mcpClientBuilder = McpClient.sync(transportWrapper.getInternalTransport());
    }

    /**
     * Leaves the builder null; a transport must be supplied through configureTransport, or build
     * throws.
     */
    public McpClientBuilderWrapper(){}
    /**
     * Set the client name
     * @param name Client name (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPClientNameEmptyException if name is null or empty
     */
    public McpClientBuilderWrapper name(String name) {
        if (name == null) {
            throw new AIExceptions.MCPClientNameEmptyException(null);
        }
        // Whitespace-only names are rejected as empty. Otherwise the trimmed value is stored.
        if (name.trim().isEmpty()) {
            throw new AIExceptions.MCPClientNameEmptyException(name);
        }
        String trimmed = name.trim();
        try {
            // Client names are checked with the same rules as server names. Failures are reported
            // as client-name errors.
            McpNameVersionValidator.validateServerName(trimmed);
        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw new AIExceptions.MCPClientNameInvalidException(trimmed, e.error);
        }
        this.clientName = trimmed;
        // Update builder once name is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.clientInfo(new McpSchema.Implementation(clientName, clientVersion));
        }
        return this;
    }

    /**
     * Set the client version
     * @param version Client version (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPClientVersionEmptyException if version is null or empty
     */
    public McpClientBuilderWrapper version(String version) {
        if (version == null) {
            throw new AIExceptions.MCPClientVersionEmptyException(null);
        }
        if (version.trim().isEmpty()) {
            throw new AIExceptions.MCPClientVersionEmptyException(version);
        }
        String trimmed = version.trim();
        try {
            // Versions use the server version rules, reported as client-version errors.
            McpNameVersionValidator.validateServerVersion(trimmed);
        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw new AIExceptions.MCPClientVersionInvalidException(trimmed, e.error);
        }
        this.clientVersion = trimmed;
        // Update builder once version is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.clientInfo(new McpSchema.Implementation(clientName, clientVersion));
        }
        return this;
    }

    /**
     * Set the client capabilities
     * @param capabilitiesWrapper McpClientCapabilitiesWrapper (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPCapabilitiesWrapperNullException if capabilities wrapper is null
     */
    public McpClientBuilderWrapper capabilities(McpClientCapabilitiesWrapper capabilitiesWrapper) {
        if (capabilitiesWrapper == null) {
            throw new AIExceptions.MCPCapabilitiesWrapperNullException();
        }
        this.capabilities = capabilitiesWrapper.getInternalCapabilities();
        // Update builder once capabilities is set
        if (mcpClientBuilder != null) {
            mcpClientBuilder.capabilities(this.capabilities);
        }
        return this;
    }

    /**
     * Set the client capabilities (polymorphic method)
     * Accepts Object to handle different types:
     * - McpClientCapabilitiesBuilderWrapper: throws exception (must call .build() first)
     * - McpClientCapabilitiesWrapper: calls capabilities(McpClientCapabilitiesWrapper) method
     * - null: throws MCPCapabilitiesWrapperNullException
     *
     * @param capabilitiesWrapper Object that should be McpClientCapabilitiesWrapper
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPCapabilitiesWrapperNullException if capabilities wrapper is null
     * @throws MCPCapabilitiesWrapperTypeException if type is not supported
     */
    public McpClientBuilderWrapper capabilities(Object capabilitiesWrapper) {

        // Null check - mandatory parameter
        if (capabilitiesWrapper == null) {
            throw new AIExceptions.MCPCapabilitiesWrapperNullException();
        }

        // Check if it's a builder wrapper (user forgot to call .build())
        if (capabilitiesWrapper instanceof McpClientCapabilitiesBuilderWrapper) {
            throw new AIExceptions.MCPCapabilitiesWrapperTypeException("McpClientCapabilitiesBuilder");
        }

        // Check if it's the expected McpClientCapabilitiesWrapper type
        if (capabilitiesWrapper instanceof McpClientCapabilitiesWrapper) {
            return capabilities((McpClientCapabilitiesWrapper) capabilitiesWrapper);
        } else {
            throw new AIExceptions.MCPCapabilitiesWrapperTypeException(
                    capabilitiesWrapper.getClass().getSimpleName()
            );
        }
    }

    /**
     * Set the initialization timeout in seconds
     * @param timeoutSeconds Timeout in seconds (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPInitializationTimeoutInvalidException if timeout <= 0
     * @throws MCPInitializationTimeoutExceededException if timeout > 1 hour (3600 seconds)
     */
    public McpClientBuilderWrapper initializationTimeout(long timeoutSeconds) {
        // Zero and negative values are rejected; the upper limit is MAX_TIMEOUT_SECONDS.
        if (timeoutSeconds <= 0) {
            throw new AIExceptions.MCPInitializationTimeoutInvalidException(timeoutSeconds);
        }
        if (timeoutSeconds > MAX_TIMEOUT_SECONDS) {
            throw new AIExceptions.MCPInitializationTimeoutExceededException(timeoutSeconds, MAX_TIMEOUT_SECONDS);
        }
        this.initializationTimeout = Duration.ofSeconds(timeoutSeconds);
        // Update builder once timeout is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.initializationTimeout(this.initializationTimeout);
        }
        return this;
    }

    /**
     * Set the request timeout in seconds
     * @param timeoutSeconds Timeout in seconds (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPRequestTimeoutInvalidException if timeout <= 0
     * @throws MCPRequestTimeoutExceededException if timeout > 1 hour (3600 seconds)
     */
    public McpClientBuilderWrapper requestTimeout(long timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            throw new AIExceptions.MCPRequestTimeoutInvalidException(timeoutSeconds);
        }
        if (timeoutSeconds > MAX_TIMEOUT_SECONDS) {
            throw new AIExceptions.MCPRequestTimeoutExceededException(timeoutSeconds, MAX_TIMEOUT_SECONDS);
        }
        this.requestTimeout = Duration.ofSeconds(timeoutSeconds);
        // Update builder once timeout is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.requestTimeout(this.requestTimeout);
        }
        return this;
    }


    /**
     * Set the logging consumer.
     * Context is automatically captured if available from current thread.
     *
     * @param udfMethod Logging consumer (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPLoggingConsumerNullException if consumer is null
     */
    public McpClientBuilderWrapper loggingConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPLoggingConsumerNullException();
        }

        // Capture context if available
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();

        this.loggingConsumer = new LoggingConsumer(udfMethod, capturedContext);
        // Update builder once consumer is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.loggingConsumer(this.loggingConsumer);
        }
        return this;
    }

    /**
     * Set the sampling consumer.
     * Context is automatically captured if available from current thread.
     *
     * @param udfMethod Sampling consumer (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPClientConfigurationException if consumer is null
     */
    public McpClientBuilderWrapper samplingConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPClientConfigurationException(
                "samplingConsumer",
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.udfmethod.null")
            );
        }

        // Capture context if available
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();

        this.samplingConsumer = new SamplingConsumer(udfMethod, capturedContext);
        // Update builder once consumer is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.sampling(this.samplingConsumer);
        }
        return this;
    }

    /**
     * Set the elicitation consumer.
     * Context is automatically captured if available from current thread.
     *
     * @param udfMethod Elicitation consumer (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPClientConfigurationException if consumer is null
     */
    public McpClientBuilderWrapper elicitationConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPClientConfigurationException(
                "elicitationConsumer",
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.udfmethod.null")
            );
        }

        // Capture context if available
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();

        this.elicitationConsumer = new ElicitationConsumer(udfMethod, capturedContext);
        // Update builder once consumer is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.elicitation(this.elicitationConsumer);
        }
        return this;
    }

    /**
     * Set the tools change consumer.
     * Context is automatically captured if available from current thread.
     *
     * @param udfMethod Tools change consumer (mandatory)
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPClientConfigurationException if consumer is null
     */
    public McpClientBuilderWrapper toolsChangeConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPClientConfigurationException(
                "toolsChangeConsumer",
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.udfmethod.null")
            );
        }

        // Capture context if available
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();

        this.toolsChangeConsumer = new ToolsChangeConsumer(udfMethod, capturedContext);
        // Update builder once consumer is validated
        if (mcpClientBuilder != null) {
            mcpClientBuilder.toolsChangeConsumer(this.toolsChangeConsumer);
        }
        return this;
    }

    /**
     * Configure the MCP client builder from a configuration struct and build the client.
     * Validates and extracts all configuration parameters.
     *
     * @param configStruct Configuration struct containing all MCP client settings
     * @return List of built McpClientWrapper objects
     * @throws MCPClientConfigurationException if configuration is invalid or incomplete
     */
    public Object configure(Struct configStruct) {
        try{
            if (configStruct == null) {
                throw new AIExceptions.MCPClientConfigurationException(
                    "configure from struct",
                    AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.null")
                );
            }

            // Use ValidatorFiller to validate and extract configuration.
            // This validates name/version via setters and throws FieldValidationFailedException on errors.
            ValidatorFiller.INSTANCE.fillObject(this, configStruct, McpClientConfigConsumer.getInstance());

            // Transport is mandatory
            if (mcpClientBuilder == null) {
                throw new AIExceptions.MCPClientConfigurationException(
                    "configure from struct",
                    AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.mandatory")
                );
            }
        }
        catch (FieldValidationFailedException e) {
            // Use the validation message if present
            String message = (e.getMessage() != null && !e.getMessage().isEmpty()) 
                ? e.getMessage() 
                : AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.failed");

            throw new AIExceptions.MCPClientConfigurationException("configure from struct", message);
        }
        catch (AIExceptions.MCPClientConfigurationException e) {
            // Rethrow as is (it already has the correct message)
            throw e;
        }
        catch (Exception e) {
            String message = getConfigErrorMessage(e);
            throw new AIExceptions.MCPClientConfigurationException("configure from struct", message);
        }
        // Building happens outside the try block, so errors from build are not wrapped as
        // configuration errors.
        return build();
    }

    /**
     * Sets the transport of this builder and recreates the underlying client builder.
     * Accepts either a transport configuration struct or the name of an already registered MCP client,
     * whose transport is reused.
     *
     * @param transportValue Transport configuration struct or registered client name
     * @return McpClientBuilderWrapper for chaining
     * @throws MCPClientConfigurationException if validation fails or configuration is invalid
     */
    public McpClientBuilderWrapper configureTransport(Object transportValue) {

        if (transportValue == null) {
            throw new AIExceptions.MCPClientConfigurationException(
                    "configure from struct",
                    AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.null")
            );
        }

        // Normalize CaseSensitiveStruct to Struct so it is accepted by Struct instanceof check.
        Object resolvedTransport = (transportValue instanceof CaseSensitiveStruct)
            ? AiUtils.normalizeToStruct(transportValue)
            : transportValue;

        if (resolvedTransport instanceof Struct) {
            Struct transportStruct = (Struct) resolvedTransport;
            // Create transport wrapper from the struct
            McpTransportWrapper newTransportWrapper = createTransportFromConfig(transportStruct);
            this.transportWrapper = newTransportWrapper;
            // A new client builder is created from the new transport. Settings made before this
            // call are kept in fields and reapplied in build.
            this.mcpClientBuilder = McpClient.sync(this.transportWrapper.getInternalTransport());
        }
        else if (resolvedTransport instanceof String) {
            String clientName = (String) resolvedTransport;
            // Reuse the transport of the registered client with this name
            McpClientWrapper mcpClientWrapper = (McpClientWrapper) ServiceFactory.getAIService().getMCPClientWrapper(clientName);
            this.transportWrapper = mcpClientWrapper.getTransportWrapper();
            // Same rebuild as the struct branch.
            this.mcpClientBuilder = McpClient.sync(this.transportWrapper.getInternalTransport());
        }
        else {
            throw new AIExceptions.MCPClientConfigurationException(
                    "configure transport",
                    AiUtils.getLocalizedMessage(
                            "mcp.clientbuilder.error.transport.type",
                            transportValue.getClass().getSimpleName()
                    )
            );
        }
        return this;
    }

    /**
     * Validates transport configuration struct. Throws the same exceptions as createTransportFromConfig
     * but does not return a transport or mutate builder state.
     */
    public static void validateTransportConfig(Struct transportConfig) {
        String type = getAndValidateTransportType(transportConfig, "validate transport");
        applyTransportConfig(transportConfig, type, "validate transport", false);
    }

    /**
     * Creates transport from configuration struct.
     * Maps FieldValidationFailedException to MCPClientConfigurationException.
     */
    private McpTransportWrapper createTransportFromConfig(Struct transportConfig) {
        String type = getAndValidateTransportType(transportConfig, "configure transport");
        return applyTransportConfig(transportConfig, type, "configure transport", true);
    }

    /**
     * A null struct, a missing "type" key and a non-string type each produce their own localized
     * error.
     */
    private static String getAndValidateTransportType(Struct transportConfig, String context) {
        if (transportConfig == null) {
            throw new AIExceptions.MCPClientConfigurationException(
                context,
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.null")
            );
        }
        if (!transportConfig.containsKey("type")) {
            throw new AIExceptions.MCPClientConfigurationException(
                context,
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.typefield")
            );
        }
        Object typeValue = transportConfig.get("type");
        if (typeValue instanceof String) {
            // The type is lower-cased, so "HTTP" and "Http" both select the http case. A present
            // key with a null value reaches the error below, which names it null.
            return ((String) typeValue).toLowerCase();
        }
        throw new AIExceptions.MCPClientConfigurationException(
            context,
            AiUtils.getLocalizedMessage(
                "mcp.clientbuilder.error.transport.typestring",
                typeValue == null ? "null" : typeValue.getClass().getSimpleName()
            )
        );
    }

    /** Applies transport config (setters for validation). If doBuild is true, builds and returns transport; otherwise returns null after validation only. */
    private static McpTransportWrapper applyTransportConfig(Struct transportConfig, String type, String context, boolean doBuild) {
        switch (type) {
            case "http":
                McpHttpTransportBuilderWrapper httpBuilder = new McpHttpTransportBuilderWrapper();
                try {
                    ValidatorFiller.INSTANCE.fillObject(httpBuilder, transportConfig, McpHttpTransportConfigConsumer.getConsumerMap());
                } catch (FieldValidationFailedException e) {
                    // This helper always throws, so control never falls through to the build step
                    // after a validation failure.
                    rethrowWithContextualTransportMessage(e, "HTTP");
                }
                // Validation-only mode stops after the setters, so HTTP URL checks that happen
                // only in build are not run here.
                if (!doBuild) {
                    return null;
                }
                try {
                    return httpBuilder.build();
                } catch (AIExceptions.MCPHttpUrlEmptyException emptyEx) {
                    throw new AIExceptions.MCPClientConfigurationException(
                        context,
                        AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.url.empty"),
                        emptyEx
                    );
                } catch (AIExceptions.MCPHttpUrlInvalidException invalidEx) {
                    throw new AIExceptions.MCPClientConfigurationException(
                        context,
                        invalidEx.getMessage(),
                        invalidEx
                    );
                }

            case "stdio":
                McpStdioTransportBuilderWrapper stdioBuilder = new McpStdioTransportBuilderWrapper();
                try {
                    ValidatorFiller.INSTANCE.fillObject(stdioBuilder, transportConfig, McpStdioTransportConfigConsumer.getConsumerMap());
                } catch (FieldValidationFailedException e) {
                    // Always throws, like the HTTP branch.
                    rethrowWithContextualTransportMessage(e, "STDIO");
                } catch (SecuritySettingException e) {
                    throw new AIExceptions.MCPClientConfigurationException(
                        "configure transport",
                        "Security violation: " + e.getMessage()
                    );
                }
                // Unlike the HTTP branch, the STDIO builder is always built, even when only
                // validating, so its command security check runs in both modes. The result is
                // discarded when doBuild is false.
                try {
                    McpTransportWrapper built = stdioBuilder.build();
                    return doBuild ? built : null;
                } catch (AIExceptions.MCPStdioCommandSecurityException secEx) {
                    throw new AIExceptions.MCPClientConfigurationException(
                        "configure transport",
                        secEx.error,
                        secEx
                    );
                }

            // Any type other than http or stdio is rejected, naming both supported values in the
            // message.
            default:
                throw new AIExceptions.MCPClientConfigurationException(
                    context,
                    AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.unsupported", type, "http", "stdio")
                );
        }
    }


    public List<McpClientWrapper> build() {
        // A transport is required; the no-argument constructor alone leaves this null.
        if (mcpClientBuilder == null) {
            throw new AIExceptions.MCPClientBuilderNotInitializedException();
        }

        // Set capabilities, timeouts and all consumers before building
        if (capabilities != null) {
            mcpClientBuilder.capabilities(capabilities);
        }
        if (initializationTimeout != null) {
            mcpClientBuilder.initializationTimeout(initializationTimeout);
        }
        if (requestTimeout != null) {
            mcpClientBuilder.requestTimeout(requestTimeout);
        }
        if (loggingConsumer != null) {
            mcpClientBuilder.loggingConsumer(loggingConsumer);
        }
        if (samplingConsumer != null) {
            mcpClientBuilder.sampling(samplingConsumer);
        }
        if (elicitationConsumer != null) {
            mcpClientBuilder.elicitation(elicitationConsumer);
        }
        if (toolsChangeConsumer != null) {
            mcpClientBuilder.toolsChangeConsumer(toolsChangeConsumer);
        }

        // Client info is set again here so the final name and version always reach the builder,
        // even when name or version were set before a transport existed and the earlier clientInfo
        // call was skipped.
        mcpClientBuilder.clientInfo(new McpSchema.Implementation(clientName, clientVersion));
        McpSyncClient syncClient = mcpClientBuilder.build();
        if (transportWrapper != null) {
            // Runs after build so the handler sits on the transport the built client uses.
            // Session-not-found errors are matched by simple class name and dropped silently;
            // every other non-null throwable is logged as a warning. A null throwable is ignored.
            transportWrapper.getInternalTransport().setExceptionHandler(t -> {
                if (t != null && "McpTransportSessionNotFoundException".equals(t.getClass().getSimpleName())) {
                    return;
                }
                if (t != null) {
                    CFLogs.SERVER_LOG.warn("MCP transport exception (not session-not-found): " + t.getMessage(), t);
                }
            });
        }
        // Returns a one-element list holding the client and the transport it was built on.
        return Arrays.asList(new McpClientWrapper(syncClient, this.transportWrapper));
    }

    /**
     * Builds a descriptive error message from the exception chain.
     * Standardized for ValidatorFiller and direct tags.
     * 
     * @param e The exception
     * @return Descriptive error message
     */
    private static String getConfigErrorMessage(Throwable e) {
        if (e == null) {
            return AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.failed");
        }

        // Direct inspect for any exception type
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof AIExceptions.MCPClientNameInvalidException || t instanceof AIExceptions.MCPClientVersionInvalidException) {
                String msg = t.getMessage();
                if (msg != null && !msg.isEmpty()) {
                    return msg;
                }
            }
            if (t instanceof AIExceptions.MCPHttpUrlEmptyException) {
                return AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.url.empty");
            }
            if (t instanceof AIExceptions.MCPHttpUrlInvalidException) {
                String msg = t.getMessage();
                // An invalid-URL exception with no message falls back to the empty-URL text.
                return (msg != null && !msg.isEmpty()) ? msg : AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.url.empty");
            }
            if (t instanceof AIExceptions.MCPClientConfigurationException) {
                AIExceptions.MCPClientConfigurationException mcpEx = (AIExceptions.MCPClientConfigurationException) t;
                if (mcpEx.error != null && !mcpEx.error.isEmpty()) {
                    return mcpEx.error;
                }
            }
        }

        // Fallback for any other exception type - pick first available message
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg != null && !msg.isEmpty()) {
                return msg;
            }
        }

        return AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.failed");
    }

    /**
     * Rethrows FieldValidationFailedException as MCPClientConfigurationException with a contextual transport message.
     */
    private static void rethrowWithContextualTransportMessage(FieldValidationFailedException e, String transportTypeDisplay) {
        // Falls back to toString when the exception carries no message.
        String originalMsg = e.getMessage() != null ? e.getMessage() : e.toString();
        // Any display label other than "HTTP" gets the STDIO attribute list.
        String allowedAttrs = "HTTP".equalsIgnoreCase(transportTypeDisplay) ? ALLOWED_ATTRS_HTTP : ALLOWED_ATTRS_STDIO;
        // For example, with HTTP the message ends "Allowed attributes for transport type HTTP:
        // type, url, headers."
        String message = originalMsg + " Allowed attributes for transport type " + transportTypeDisplay + ": " + allowedAttrs + ".";
        throw new AIExceptions.MCPClientConfigurationException("configure transport", message);
    }
}
