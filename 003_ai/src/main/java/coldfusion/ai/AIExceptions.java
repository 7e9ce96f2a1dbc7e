package coldfusion.ai;

import coldfusion.runtime.ApplicationException;

/** The exceptions of the AI features. */
public final class AIExceptions {
    private AIExceptions() {
    }

    public static class GuardrailCfcPathEmptyException extends ApplicationException {
        public GuardrailCfcPathEmptyException() {
            super("The guardrail component path is empty.", "");
        }
    }

    public static class GuardrailCfcLoadException extends ApplicationException {
        public GuardrailCfcLoadException(String cfcPath) {
            super("The guardrail component " + cfcPath + " could not be loaded.", "");
        }
    }

    public static class GuardrailMethodNotFoundException extends ApplicationException {
        public GuardrailMethodNotFoundException(String cfcPath) {
            super("The guardrail component " + cfcPath + " has no validate function.", "");
        }
    }

    public static class GuardrailInitializationException extends ApplicationException {
        public GuardrailInitializationException(String message) {
            super(message, "");
        }
    }

    public static class GuardrailExecutionException extends ApplicationException {
        public GuardrailExecutionException(String cfcPath, String message) {
            super(message, cfcPath);
        }
    }

    public static class GuardrailSecurityException extends ApplicationException {
        public GuardrailSecurityException(String cfcPath, String message) {
            super(message, cfcPath);
        }
    }
}
