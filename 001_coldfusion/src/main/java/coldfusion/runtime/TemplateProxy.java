package coldfusion.runtime;

/** A component instance as pages call it. */
public class TemplateProxy {
    /** No function of the component has the name called. */
    public static class InvalidMethodNameException extends ExpressionException {
        public String methodName;

        public InvalidMethodNameException(String methodName) {
            this.methodName = methodName;
        }
    }
}
