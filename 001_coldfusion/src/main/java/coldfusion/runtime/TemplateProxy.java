package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;

/** A component instance as pages call it: its functions are found by name among its variables. */
public class TemplateProxy implements Invokable {
    public final CFPage page;

    public TemplateProxy(CFPage page) {
        this.page = page;
    }

    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        return invoke(methodName, args, (Map) null);
    }

    /** Runs the named function with positional and named arguments. */
    public Object invoke(String methodName, Object[] positional, Map named) throws Throwable {
        Object method = page._get(methodName);
        if (!(method instanceof UDFMethod)) throw new InvalidMethodNameException(methodName);
        return CFPage._invokeUDF(method, methodName, page, positional, named);
    }

    /** No function of the component has the name called. */
    public static class InvalidMethodNameException extends ExpressionException {
        public String methodName;

        public InvalidMethodNameException(String methodName) {
            this.methodName = methodName;
        }
    }
}
