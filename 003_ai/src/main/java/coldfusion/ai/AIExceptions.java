/*
 * Groups the application errors of the guardrail component and MCP client features as static
 * nested classes, each building a fixed English message from its constructor arguments. Guardrail
 * execution and security errors pass the component path as the second ApplicationException
 * argument. The MCPErrorException family passes its context there, empty for the stdio command
 * error, and every other class passes an empty string. That family also keeps the bare reason in a
 * public field for callers to read.
 */
package coldfusion.ai;

import coldfusion.runtime.ApplicationException;

/** The exceptions of the AI features. */
public final class AIExceptions {
    private AIExceptions() {
    }

    /**
     * The message is fixed; nothing of the caller's input is included.
     */
    public static class GuardrailCfcPathEmptyException extends ApplicationException {
        public GuardrailCfcPathEmptyException() {
            super("The guardrail component path is empty.", "");
        }
    }

    /**
     * The path goes into the message text itself, e.g. path /ai/Guard.cfc gives The guardrail
     * component /ai/Guard.cfc could not be loaded.
     */
    public static class GuardrailCfcLoadException extends ApplicationException {
        public GuardrailCfcLoadException(String cfcPath) {
            super("The guardrail component " + cfcPath + " could not be loaded.", "");
        }
    }

    /**
     * Names validate as the function the component lacks, with the path in the message.
     */
    public static class GuardrailMethodNotFoundException extends ApplicationException {
        public GuardrailMethodNotFoundException(String cfcPath) {
            super("The guardrail component " + cfcPath + " has no validate function.", "");
        }
    }

    /**
     * Unlike the other guardrail errors, the caller supplies the whole message.
     */
    public static class GuardrailInitializationException extends ApplicationException {
        public GuardrailInitializationException(String message) {
            super(message, "");
        }
    }

    /**
     * Takes the path first but hands it to the base constructor second, after the caller's
     * message.
     */
    public static class GuardrailExecutionException extends ApplicationException {
        public GuardrailExecutionException(String cfcPath, String message) {
            super(message, cfcPath);
        }
    }

    /**
     * Handles its arguments like the execution error; a separate type lets a catch clause tell
     * security refusals apart.
     */
    public static class GuardrailSecurityException extends ApplicationException {
        public GuardrailSecurityException(String cfcPath, String message) {
            super(message, cfcPath);
        }
    }

    public static class MCPTransportWrapperNullException extends ApplicationException {
        public MCPTransportWrapperNullException() {
            super("The MCP transport must not be null.", "");
        }
    }

    public static class MCPClientNameEmptyException extends ApplicationException {
        public MCPClientNameEmptyException(String name) {
            super("The MCP client name must not be empty.", "");
        }
    }

    public static class MCPClientVersionEmptyException extends ApplicationException {
        public MCPClientVersionEmptyException(String version) {
            super("The MCP client version must not be empty.", "");
        }
    }

    /**
     * Quotes the rejected value and appends the validator's text, e.g. value a b and error has a
     * space give The MCP client name "a b" is not valid: has a space.
     */
    public static class MCPClientNameInvalidException extends ApplicationException {
        public MCPClientNameInvalidException(String value, String error) {
            super("The MCP client name \"" + value + "\" is not valid: " + error, "");
        }
    }

    /**
     * Same shape as the name error, for the version.
     */
    public static class MCPClientVersionInvalidException extends ApplicationException {
        public MCPClientVersionInvalidException(String value, String error) {
            super("The MCP client version \"" + value + "\" is not valid: " + error, "");
        }
    }

    public static class MCPCapabilitiesWrapperNullException extends ApplicationException {
        public MCPCapabilitiesWrapperNullException() {
            super("The MCP client capabilities must not be null.", "");
        }
    }

    /**
     * Names the type that was passed and tells the caller to call build() first.
     */
    public static class MCPCapabilitiesWrapperTypeException extends ApplicationException {
        public MCPCapabilitiesWrapperTypeException(String typeName) {
            super("The MCP client capabilities must be built capabilities, not " + typeName + "; call build() first.", "");
        }
    }

    /**
     * Reports the given seconds, e.g. 0 gives The initialization timeout 0 must be at least 1
     * second.
     */
    public static class MCPInitializationTimeoutInvalidException extends ApplicationException {
        public MCPInitializationTimeoutInvalidException(long seconds) {
            super("The initialization timeout " + seconds + " must be at least 1 second.", "");
        }
    }

    public static class MCPRequestTimeoutInvalidException extends ApplicationException {
        public MCPRequestTimeoutInvalidException(long seconds) {
            super("The request timeout " + seconds + " must be at least 1 second.", "");
        }
    }

    /**
     * Carries both the value and the limit, e.g. 900 and 600 give The initialization timeout 900
     * exceeds 600 seconds.
     */
    public static class MCPInitializationTimeoutExceededException extends ApplicationException {
        public MCPInitializationTimeoutExceededException(long seconds, long max) {
            super("The initialization timeout " + seconds + " exceeds " + max + " seconds.", "");
        }
    }

    /**
     * Same as the initialization form, for the request timeout.
     */
    public static class MCPRequestTimeoutExceededException extends ApplicationException {
        public MCPRequestTimeoutExceededException(long seconds, long max) {
            super("The request timeout " + seconds + " exceeds " + max + " seconds.", "");
        }
    }

    public static class MCPLoggingConsumerNullException extends ApplicationException {
        public MCPLoggingConsumerNullException() {
            super("The logging consumer function must not be null.", "");
        }
    }

    /**
     * The message says a transport must be set before build().
     */
    public static class MCPClientBuilderNotInitializedException extends ApplicationException {
        public MCPClientBuilderNotInitializedException() {
            super("The MCP client has no transport; set one before build().", "");
        }
    }

    public static class MCPHttpUrlEmptyException extends ApplicationException {
        public MCPHttpUrlEmptyException(String url) {
            super("The MCP server URL must not be empty.", "");
        }
    }

    /**
     * Uses the caller's message unchanged.
     */
    public static class MCPHttpUrlInvalidException extends ApplicationException {
        public MCPHttpUrlInvalidException(String message) {
            super(message, "");
        }
    }

    public static class MCPStdioCommandEmptyException extends ApplicationException {
        public MCPStdioCommandEmptyException(String command) {
            super("The MCP server command must not be empty.", "");
        }
    }

    public static class MCPStdioArgumentsListNullException extends ApplicationException {
        public MCPStdioArgumentsListNullException() {
            super("The MCP server arguments must not be null.", "");
        }
    }

    public static class MCPStdioArgumentEmptyException extends ApplicationException {
        public MCPStdioArgumentEmptyException(String argument) {
            super("An MCP server argument must not be empty.", "");
        }
    }

    /**
     * Names the type received in place of an array of strings.
     */
    public static class MCPStdioArgumentsTypeException extends ApplicationException {
        public MCPStdioArgumentsTypeException(String typeName) {
            super("The MCP server arguments must be an array of strings, not " + typeName + ".", "");
        }
    }

    public static class MCPStdioEnvironmentMapNullException extends ApplicationException {
        public MCPStdioEnvironmentMapNullException() {
            super("The MCP server environment must not be null.", "");
        }
    }

    public static class MCPStdioEnvKeyEmptyException extends ApplicationException {
        public MCPStdioEnvKeyEmptyException(String key) {
            super("An MCP server environment variable name must not be empty.", "");
        }
    }

    /**
     * Names the variable whose value is missing.
     */
    public static class MCPStdioEnvValueNullException extends ApplicationException {
        public MCPStdioEnvValueNullException(String key) {
            super("The MCP server environment variable " + key + " has no value.", "");
        }
    }

    /**
     * Names the type received in place of a struct of strings.
     */
    public static class MCPStdioEnvironmentTypeException extends ApplicationException {
        public MCPStdioEnvironmentTypeException(String typeName) {
            super("The MCP server environment must be a struct of strings, not " + typeName + ".", "");
        }
    }

    /**
     * Names the refused variable, so the message shows which entry to drop.
     */
    public static class MCPStdioEnvironmentVariableNotAllowedException extends ApplicationException {
        public MCPStdioEnvironmentVariableNotAllowedException(String key) {
            super("The environment variable " + key + " may not be passed to an MCP server.", "");
        }
    }

    /**
     * Names the unsupported feature.
     */
    public static class MCPFeatureNotSupportedException extends ApplicationException {
        public MCPFeatureNotSupportedException(String feature) {
            super("The MCP server does not support " + feature + ".", "");
        }
    }

    /**
     * Prefixes the underlying message, e.g. timeout gives The MCP server resources could not be
     * listed: timeout.
     */
    public static class MCPListResourcesException extends ApplicationException {
        public MCPListResourcesException(String message) {
            super("The MCP server resources could not be listed: " + message, "");
        }
    }

    /**
     * Same prefixing as the list error, for reading one resource.
     */
    public static class MCPReadResourceException extends ApplicationException {
        public MCPReadResourceException(String message) {
            super("The MCP server resource could not be read: " + message, "");
        }
    }

    public static class MCPResourceURIEmptyException extends ApplicationException {
        public MCPResourceURIEmptyException() {
            super("The resource URI must not be empty.", "");
        }
    }

    /**
     * Names the URI the server lacks.
     */
    public static class MCPResourceNotAvailableException extends ApplicationException {
        public MCPResourceNotAvailableException(String uri) {
            super("The MCP server has no resource " + uri + ".", "");
        }
    }

    /** An MCP error whose reason alone callers read in error. */
    public static class MCPErrorException extends ApplicationException {
        /**
         * The reason alone, without the context passed beside it.
         */
        public final String error;

        /**
         * Package-private, so code outside coldfusion.ai creates only the public subclasses; the
         * reason becomes both the message and the error field.
         */
        MCPErrorException(String error, String context) {
            super(error, context);
            this.error = error;
        }
    }

    /**
     * Takes context first and error second, then swaps them into the base constructor's order.
     */
    public static class MCPServerConfigurationException extends MCPErrorException {
        public MCPServerConfigurationException(String context, String error) {
            super(error, context);
        }
    }

    public static class MCPClientConfigurationException extends MCPErrorException {
        public MCPClientConfigurationException(String context, String error) {
            super(error, context);
        }

        /**
         * Builds as the two-argument form, then attaches the underlying failure as the cause so
         * its stack trace stays reachable.
         */
        public MCPClientConfigurationException(String context, String error, Throwable cause) {
            this(context, error);
            initCause(cause);
        }
    }

    public static class MCPStdioCommandSecurityException extends MCPErrorException {
        /**
         * Passes an empty context, so the reason alone describes the refused command.
         */
        public MCPStdioCommandSecurityException(String error) {
            super(error, "");
        }
    }
}
