/*
 * Turns the struct a guardrail component returns into a typed outcome and the message to continue
 * with or to report. validate runs the component through the AbstractCfcGuardrail hooks (begin,
 * invoke, parse), and then of maps the parsed result name to a Type, logging each case at a level
 * that matches how serious it is. A failure or fatal outcome is then recorded as the thread's
 * block. Any throwable from invoking or parsing becomes a GuardrailExecutionException that names
 * the component path.
 */
package coldfusion.ai.llm.guardrail;

import coldfusion.ai.AIExceptions;
import coldfusion.log.CFLogs;

/** What a guardrail decided about a message, and the message to go on with or to report. */
public class GuardrailOutcome {
    /**
     * Only FAILURE and FATAL block. SUCCESS_WITH and REPROMPT carry a replacement message in place
     * of the original.
     */
    public enum Type { SUCCESS, SUCCESS_WITH, FAILURE, FATAL, REPROMPT }

    public final Type type;
    public final String message;

    GuardrailOutcome(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * SUCCESS, SUCCESS_WITH and REPROMPT return false, so validate records no block for them.
     */
    public boolean isBlocking() {
        return type == Type.FAILURE || type == Type.FATAL;
    }

    /**
     * A guardrail's validation: clears the thread's last block, runs the component's validate,
     * reads its struct, and records the block when the outcome is failure or fatal.
     */
    static GuardrailOutcome validate(AbstractCfcGuardrail guardrail, String message) {
        // This call sits outside the try, so an exception thrown here is not wrapped in a
        // GuardrailExecutionException.
        guardrail.beginCfcGuardrailValidate();
        GuardrailOutcome outcome;
        try {
            outcome = of(guardrail.parseCfcStruct(guardrail.invokeCfcValidate(message)), message, guardrail);
        } catch (Throwable t) {
            // The throwable is not chained as a cause; only its message text survives, inside the
            // formatted error.
            throw new AIExceptions.GuardrailExecutionException(guardrail.cfcPath,
                    String.format(GuardrailConstants.ERROR_EXECUTION, guardrail.cfcPath, t.getMessage()));
        }
        // Recording comes after the try, so it happens only when an outcome was produced; a thrown
        // error records no block.
        if (outcome.isBlocking()) guardrail.recordBlockingCfcGuardrailOutcome();
        return outcome;
    }

    /**
     * The outcome a component's result names (success, successWith, failure, fatal, reprompt); an
     * invalid or unknown result is fatal. guardrail logs it.
     */
    static GuardrailOutcome of(AbstractCfcGuardrail.ParsedGuardrailResult parsed, String original, AbstractCfcGuardrail guardrail) {
        // With no parsed result, the outcome is FATAL with the fixed invalid-result message rather
        // than an exception, so it still blocks.
        if (parsed == null) return new GuardrailOutcome(Type.FATAL, GuardrailConstants.ERROR_INVALID_RESULT);
        // Matching is exact and case-sensitive against these lower-case labels, so "successWith"
        // reaches the successwith case only if parsed.result arrives already lower-cased.
        switch (parsed.result) {
            case "success":
                CFLogs.SERVER_LOG.debug(guardrail.formatLogMessage(GuardrailConstants.LOG_VALIDATION_SUCCESS));
                return new GuardrailOutcome(Type.SUCCESS, original);
            case "successwith":
                CFLogs.SERVER_LOG.debug(guardrail.formatLogMessage(GuardrailConstants.LOG_VALIDATION_SUCCESS_WITH));
                // The rewritten text for successWith comes from repromptMessage; when that is
                // absent, a warning is logged and the original message is kept.
                if (parsed.repromptMessage != null) return new GuardrailOutcome(Type.SUCCESS_WITH, parsed.repromptMessage);
                CFLogs.SERVER_LOG.warn(guardrail.formatLogMessage(GuardrailConstants.WARN_MISSING_REPROMPT));
                return new GuardrailOutcome(Type.SUCCESS_WITH, original);
            case "failure":
                // A failure result without its own message falls back to the default
                // validation-failed text.
                String failed = parsed.message != null ? parsed.message : GuardrailConstants.DEFAULT_VALIDATION_FAILED;
                CFLogs.SERVER_LOG.info(guardrail.formatLogMessage(GuardrailConstants.LOG_VALIDATION_FAILED, failed));
                return new GuardrailOutcome(Type.FAILURE, failed);
            case "fatal":
                String fatal = parsed.message != null ? parsed.message : GuardrailConstants.DEFAULT_FATAL_ERROR;
                CFLogs.SERVER_LOG.error(guardrail.formatLogMessage(GuardrailConstants.LOG_FATAL_ERROR, fatal));
                return new GuardrailOutcome(Type.FATAL, fatal);
            case "reprompt":
                // Prefers repromptMessage, then message; nothing is logged here, and the message
                // is null when both are absent.
                return new GuardrailOutcome(Type.REPROMPT, parsed.repromptMessage != null ? parsed.repromptMessage : parsed.message);
            default:
                CFLogs.SERVER_LOG.error(guardrail.formatLogMessage(GuardrailConstants.LOG_UNKNOWN_RESULT_TYPE, parsed.result));
                // An unrecognised name such as "ok" becomes FATAL, with the name put into the
                // formatted error, so it blocks just like fatal.
                return new GuardrailOutcome(Type.FATAL, String.format(GuardrailConstants.ERROR_UNKNOWN_RESULT_TYPE, parsed.result));
        }
    }
}
