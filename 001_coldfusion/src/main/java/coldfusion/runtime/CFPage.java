package coldfusion.runtime;

import coldfusion.util.RB;

/** The base of compiled pages and components. */
public abstract class CFPage extends jakarta.servlet.http.HttpServlet {
    /** Calls a function value with positional arguments and returns its result. */
    public static Object _invokeUDF(Object callable, String name, CFPage page, Object[] args) throws Throwable {
        if (!(callable instanceof UDFMethod)) {
            throw new ExpressionException(RB.getString(CFPage.class, "CFPage.notAFunction", name));
        }
        return ((UDFMethod) callable).runFunction(page, args);
    }

    /** A status code that is not a number. */
    public static class InvalidHTTPStatusException extends ExpressionException {
        public String status;

        public InvalidHTTPStatusException(String status) {
            this.status = status;
        }
    }
}
