package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;

/** A component instance as pages call it: its functions are found by name among its variables. */
public class TemplateProxy implements Invokable {
    public final CFPage page;

    public TemplateProxy(CFPage page) {
        this.page = page;
    }

    /** The component's function of that name: null when it has none, or with throwIfMissing InvalidMethodNameException. */
    public UDFMethod resolveMethod(String name, boolean throwIfMissing) {
        // Only a UDFMethod counts; a variable of that name holding anything else is treated as
        // missing.
        Object method = page._get(name);
        if (method instanceof UDFMethod) return (UDFMethod) method;
        if (throwIfMissing) throw new InvalidMethodNameException(name);
        return null;
    }

    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        // Calls through Invokable pass positional arguments only.
        return invoke(methodName, args, (Map) null);
    }

    /** Runs the named function with positional and named arguments. */
    public Object invoke(String methodName, Object[] positional, Map named) throws Throwable {
        // With true, resolveMethod never returns null; a missing name throws
        // InvalidMethodNameException.
        return CFPage._invokeUDF(resolveMethod(methodName, true), methodName, page, positional, named);
    }

    /** No function of the component has the name called. */
    public static class InvalidMethodNameException extends ExpressionException {
        /**
         * Public so {methodName} in the bundle text gets filled.
         */
        public String methodName;

        public InvalidMethodNameException(String methodName) {
            this.methodName = methodName;
        }
    }
}
