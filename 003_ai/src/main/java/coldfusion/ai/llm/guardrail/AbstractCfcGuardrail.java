/*
 * Runs a guardrail check by calling the validate() method of a ColdFusion component. The
 * constructor rejects a blank path and requires the component to resolve inside the CF webroot. It
 * then loads the component, caches its validate method and template proxy, and captures the
 * current CF context. Subclasses supply the guardrail type and call invokeCfcValidate with a
 * message. They turn the returned struct into a ParsedGuardrailResult with parseCfcStruct, and
 * report blocking outcomes through GuardrailFailureContext between beginCfcGuardrailValidate and
 * recordBlockingCfcGuardrailOutcome.
 */
package coldfusion.ai.llm.guardrail;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.mcp.server.tools.CfcIntrospector;
import coldfusion.ai.mcp.utils.AsyncCFContext;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCfcGuardrail {

    /**
     * Either an absolute file path or a dotted component name; it is checked to be non-blank and
     * inside the allowed directories before it is assigned.
     */
    protected final String cfcPath;

    
    /**
     * Set once by cacheUdfMethod during construction; invokeCfcValidate refuses to run while it is
     * null.
     */
    protected UDFMethod cachedUdfMethod;

    
    /**
     * Its page is what the method runs on when the calling thread has no FusionContext.
     */
    protected TemplateProxy cachedTemplateProxy;

    /**
     * CF context captured at construction; null when no FusionContext was active then.
     * When set, invokeCfcValidate() attaches it on threads that have no FusionContext
     * of their own before running the cached validate() method.
     */
    protected AsyncCFContext asyncCtx;

    
    /**
     * The path is checked before cacheUdfMethod, so a component outside the webroot is never
     * loaded. The context is captured last, after loading has succeeded.
     */
    protected AbstractCfcGuardrail(String cfcPath) {
        if (cfcPath == null || cfcPath.trim().isEmpty()) {
            throw new AIExceptions.GuardrailCfcPathEmptyException();
        }
        validateSecurePath(cfcPath);
        this.cfcPath = cfcPath;
        cacheUdfMethod();
        asyncCtx = AsyncCFContext.capture();
        // A missing context is only logged at debug level; construction still succeeds, and
        // invocation then always takes the invokeUdfMethod path.
        if (asyncCtx == null) {
            CFLogs.SERVER_LOG.debug(formatLogMessage(GuardrailConstants.LOG_NO_ASYNC_CONTEXT, cfcPath));
        }
    }

    
    protected abstract String getGuardrailType();

    
    /**
     * For example, type "Input" and message "x" give "CFC Input Guardrail: x".
     */
    protected String formatLogMessage(String message) {
        return String.format("CFC %s Guardrail: %s", getGuardrailType(), message);
    }

    
    /**
     * The template is filled with args first, then the result gets the guardrail prefix.
     */
    protected String formatLogMessage(String template, Object... args) {
        return formatLogMessage(String.format(template, args));
    }

    
    /**
     * Call at the start of each validation, before any recordBlockingCfcGuardrailOutcome, so only
     * this validation's outcome is recorded.
     */
    protected void beginCfcGuardrailValidate() {
        GuardrailFailureContext.clear();
    }

    
    protected void recordBlockingCfcGuardrailOutcome() {
        // The direction is "input" only when the type equals TYPE_INPUT exactly ("Input"); every
        // other type, including TYPE_OUTPUT, records "output".
        String direction =
                GuardrailConstants.TYPE_INPUT.equals(getGuardrailType())
                        ? "input"
                        : "output";
        GuardrailFailureContext.record(cfcPath, direction);
    }

    
    /**
     * Any failure here is logged with its cause and rethrown as GuardrailInitializationException
     * with a generic message, so the specific load and not-found exceptions never reach the
     * caller. This includes a null template and a missing validate method.
     */
    protected void cacheUdfMethod() {
        try {
            TemplateProxy template = CfcIntrospector.getTemplateProxy(cfcPath, false);
            if (template == null) {
                throw new AIExceptions.GuardrailCfcLoadException(cfcPath);
            }

            this.cachedTemplateProxy = template;
            this.cachedUdfMethod = template.resolveMethod("validate", false);
            if (cachedUdfMethod == null) {
                throw new AIExceptions.GuardrailMethodNotFoundException(cfcPath);
            }
            CFLogs.SERVER_LOG.debug(formatLogMessage(GuardrailConstants.LOG_CACHED_METHOD, cfcPath));
        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "guardrailInitializationFailed") + " " + e.getMessage(), e);
            throw new AIExceptions.GuardrailInitializationException(
                RB.getString(LLMServiceHelper.class, "guardrailInitializationFailed"));
        }
    }

    
    /**
     * Two paths: a thread without a FusionContext runs on the cached page under the captured
     * context; otherwise the method is invoked directly in the thread's own context.
     */
    protected Object invokeCfcValidate(String message) throws Throwable {
        if (cachedUdfMethod == null) {
            throw new AIExceptions.GuardrailExecutionException(cfcPath, GuardrailConstants.ERROR_UDF_NOT_CACHED);
        }
        // No FusionContext on this thread: run on the cached page under the captured context
        if (asyncCtx != null && FusionContext.getCurrent() == null) {
            // The try-with-resources closes the handle after the call, even when validate throws,
            // so the context does not stay attached to the thread.
            try (AsyncCFContext.Handle ctx = asyncCtx.attach()) {
                return UdfInvocationUtil.invokeUdfOnPage(cachedUdfMethod, cachedTemplateProxy.page, message);
            }
        }
        return UdfInvocationUtil.invokeUdfMethod(cachedUdfMethod, message);
    }

    
    /**
     * Returns null instead of throwing when the value is null, is not a Struct, or has a blank
     * "result"; callers must treat null as an invalid result.
     */
    protected ParsedGuardrailResult parseCfcStruct(Object cfcResult) {
        if (cfcResult == null) {
            CFLogs.SERVER_LOG.error(formatLogMessage(GuardrailConstants.ERROR_NULL_RESULT));
            return null;
        }

        if (!(cfcResult instanceof Struct)) {
            CFLogs.SERVER_LOG.error(formatLogMessage(GuardrailConstants.ERROR_UNEXPECTED_TYPE, cfcResult.getClass().getName()));
            return null;
        }

        Struct cfcStruct = (Struct) cfcResult;
        String result = AiUtils.getStringValue(cfcStruct, "result");
        String message = AiUtils.getStringValue(cfcStruct, "message");
        String repromptMessage = AiUtils.getStringValue(cfcStruct, "repromptMessage");

        if (result == null || result.trim().isEmpty()) {
            CFLogs.SERVER_LOG.error(formatLogMessage(GuardrailConstants.ERROR_MISSING_RESULT_FIELD));
            return null;
        }

        // The result is lowercased, so "SUCCESS" and "success" match the same case. The message
        // and repromptMessage fields may be null.
        return new ParsedGuardrailResult(result.toLowerCase(), message, repromptMessage);
    }

    
    /**
     * Immutable holder; the constructor rejects a blank result even when it is built outside
     * parseCfcStruct.
     */
    protected static class ParsedGuardrailResult {
        public final String result;
        public final String message;
        public final String repromptMessage;

        public ParsedGuardrailResult(String result, String message, String repromptMessage) {
            if (result == null || result.trim().isEmpty()) {
                throw new IllegalArgumentException("Result cannot be null or empty");
            }
            this.result = result;
            this.message = message;
            this.repromptMessage = repromptMessage;
        }
    }

    
    /**
     * An absolute path is used as given. A relative one is read as a dotted name: "guards.input"
     * with root "/opt/cf" becomes "/opt/cf/wwwroot/guards/input". The canonical form must equal an
     * allowed directory or start with it plus a separator. The separator stops
     * "/opt/cf/wwwroot2/x" from passing as inside "/opt/cf/wwwroot".
     */
    protected static void validateSecurePath(String cfcPath) {
        try {
            List<String> allowedDirs = getGuardrailAllowedDirectories();

            
            File cfcFile;
            if (new File(cfcPath).isAbsolute()) {
                cfcFile = new File(cfcPath);
            } else {
                
                if (allowedDirs.isEmpty()) {
                    CFLogs.SERVER_LOG.error(String.format(
                        GuardrailConstants.SECURITY_PATH_VIOLATION_LOG,
                        cfcPath, "CF root directory unavailable"));
                    throw new AIExceptions.GuardrailSecurityException(cfcPath,
                        GuardrailConstants.SECURITY_VIOLATION_MESSAGE);
                }
                String pathToValidate = cfcPath.replace('.', File.separatorChar);
                cfcFile = new File(allowedDirs.get(0), pathToValidate);
            }

            File canonicalFile = Utils.getCanonicalFile(cfcFile);
            String canonicalPath = canonicalFile.getPath();

            
            boolean isAllowed = allowedDirs.stream()
                .anyMatch(dir -> {
                    try {
                        File allowedDir = new File(dir);
                        String canonicalAllowedDir = Utils.getCanonicalFile(allowedDir).getPath();
                        return canonicalPath.equals(canonicalAllowedDir)
                            || canonicalPath.startsWith(canonicalAllowedDir + File.separator);
                    } catch (Exception e) {
                        CFLogs.SERVER_LOG.warn(String.format(
                            GuardrailConstants.WARN_CANONICAL_PATH_ERROR,
                            dir, e.getMessage()));
                        return false;
                    }
                });

            if (!isAllowed) {
                CFLogs.SERVER_LOG.error(String.format(
                    GuardrailConstants.SECURITY_PATH_VIOLATION_LOG,
                    cfcPath, canonicalPath));
                throw new AIExceptions.GuardrailSecurityException(cfcPath, 
                    GuardrailConstants.SECURITY_VIOLATION_MESSAGE);
            }

            CFLogs.SERVER_LOG.debug(String.format(
                GuardrailConstants.LOG_PATH_VALIDATION_PASSED,
                cfcPath, canonicalPath));

        } catch (AIExceptions.GuardrailSecurityException e) {
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class,
                "guardrailPathValidationFailed") + " " + e.getMessage(), e);
            throw new AIExceptions.GuardrailSecurityException(cfcPath,
                RB.getString(LLMServiceHelper.class, "guardrailPathValidationFailed"));
        }
    }

    
    /**
     * Holds at most one entry, the root directory plus "wwwroot". It is empty when the root is
     * unavailable or the lookup throws, and then every path is rejected.
     */
    protected static List<String> getGuardrailAllowedDirectories() {
        List<String> allowedDirs = new ArrayList<>();

        try {
            String cfRootDir = ServiceFactory.getRuntimeService().getRootDir();
            if (cfRootDir != null && !cfRootDir.isEmpty()) {
                String webroot = cfRootDir + File.separator + GuardrailConstants.WEBROOT_DIRECTORY;
                allowedDirs.add(webroot);
                CFLogs.SERVER_LOG.debug(String.format(
                    GuardrailConstants.LOG_ALLOWED_DIRECTORY, webroot));
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn(String.format(
                GuardrailConstants.WARN_ALLOWED_DIRS_ERROR, e.getMessage()));
        }

        return allowedDirs;
    }

    
    @Override
    public String toString() {
        // For example "InputGuardrail{cfcPath='guards.input', cached=true}"; "cached" shows
        // whether the validate method was resolved.
        return String.format("%s{cfcPath='%s', cached=%s}",
            getClass().getSimpleName(), cfcPath, cachedUdfMethod != null);
    }
}
