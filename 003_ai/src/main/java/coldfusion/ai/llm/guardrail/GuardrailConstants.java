/*
 * Holds shared strings for the CFC guardrails: the type names that the base class compares to
 * choose a failure direction, the webroot folder name that forms the only allowed directory, and
 * String.format templates for log, warning, error and security messages. Callers must pass the %s
 * arguments in order, such as the CFC path, the canonical path or error text.
 */
package coldfusion.ai.llm.guardrail;

public final class GuardrailConstants {

    /**
     * Compared with equals in recordBlockingCfcGuardrailOutcome, so case matters: a type of
     * "input" would be recorded as output.
     */
    public static final String TYPE_INPUT = "Input";
    
    /**
     * Never compared directly; any type other than TYPE_INPUT falls through to the output
     * direction.
     */
    public static final String TYPE_OUTPUT = "Output";

    
    /**
     * Appended to the CF root directory with the platform file separator; relative component names
     * also resolve against that directory.
     */
    public static final String WEBROOT_DIRECTORY = "wwwroot";

    // Log message formats
    public static final String LOG_CACHED_METHOD = "Successfully cached validate() method from %s";
    
    public static final String LOG_CACHE_ERROR = "Error caching validate() method in %s. Error: %s";
    
    public static final String LOG_VALIDATION_SUCCESS = "Validation successful";
    
    public static final String LOG_VALIDATION_SUCCESS_WITH = "Validation successful with alternate message";
    
    public static final String LOG_VALIDATION_FAILED = "Validation failed: %s";
    
    public static final String LOG_FATAL_ERROR = "Fatal validation error: %s";
    
    public static final String LOG_UNKNOWN_RESULT_TYPE = "Unknown result type: %s";
    
    public static final String LOG_PATH_VALIDATION_PASSED = "Guardrail CFC path validation passed for: %s (canonical: %s)";
    
    public static final String LOG_ALLOWED_DIRECTORY = "Guardrail allowed directory: %s";
    
    /**
     * Logged by the constructor when no context could be captured; its single %s takes the CFC
     * path.
     */
    public static final String LOG_NO_ASYNC_CONTEXT =
            "No active FusionContext captured for %s; async (streaming/ForkJoinPool)" +
            " validation will use the request-thread fallback path";

    // Warning messages
    public static final String WARN_MISSING_REPROMPT = "successWith result missing repromptMessage, using original";
    
    public static final String WARN_CANONICAL_PATH_ERROR = "Error resolving canonical path for allowed directory %s: %s";
    
    public static final String WARN_ALLOWED_DIRS_ERROR = "Error retrieving allowed directories for guardrails: %s";

    // Error messages
    public static final String ERROR_UDF_NOT_CACHED = "UDF method not cached";
    
    /**
     * Logged when validate() returns null; parseCfcStruct then returns null.
     */
    public static final String ERROR_NULL_RESULT = "CFC returned null result";
    
    public static final String ERROR_UNEXPECTED_TYPE = "Unexpected result type: %s";
    
    /**
     * Also used when the "result" key is present but blank or only whitespace.
     */
    public static final String ERROR_MISSING_RESULT_FIELD = "Result struct missing 'result' field";
    
    public static final String ERROR_INIT_FAILED = "Failed to initialize guardrail CFC: %s. Error: %s";
    
    public static final String ERROR_VALIDATION_PREFIX = "Guardrail validation error: %s";
    
    public static final String ERROR_INVALID_RESULT = "Guardrail returned invalid result";
    
    public static final String ERROR_UNKNOWN_RESULT_TYPE = "Unknown guardrail result type: %s";
    
    public static final String ERROR_PATH_VALIDATION = "Error validating CFC path: %s";
    
    public static final String ERROR_EXECUTION = "Error executing guardrail validation in %s. Error: %s";
    
    public static final String ERROR_PATH_VALIDATION_DURING = "Error during guardrail path validation for %s: %s";

    // Default messages
    public static final String DEFAULT_VALIDATION_FAILED = "Validation failed";
    
    public static final String DEFAULT_FATAL_ERROR = "Fatal validation error";

    // Security error messages
    public static final String SECURITY_VIOLATION_MESSAGE =
        "Guardrail CFC must be within configured allowed directories (CF webroot)";
    
    /**
     * The first %s is the path as given. The second is the canonical path, or the reason text when
     * no allowed directory exists.
     */
    public static final String SECURITY_PATH_VIOLATION_LOG =
        "Guardrail CFC path security violation: Path is not within allowed directories. Path: %s, Canonical: %s";

    /**
     * Private constructor to prevent instantiation.
     */
    private GuardrailConstants() {
        // Throwing here also blocks instantiation through reflection, not only from outside the
        // class.
        throw new AssertionError("GuardrailConstants should not be instantiated");
    }
}
