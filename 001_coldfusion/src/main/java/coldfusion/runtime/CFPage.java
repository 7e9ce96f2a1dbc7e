package coldfusion.runtime;

import coldfusion.util.RB;
import coldfusion.xml.rpc.ServiceProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The base of compiled pages and components. A page's variables, its functions among them, live
 * in its variables scope.
 */
public abstract class CFPage extends jakarta.servlet.http.HttpServlet {
    /** The page context the page runs in. */
    public NeoPageContext pageContext;
    /** Packages searched for components named without one. */
    public List<String> importList = new ArrayList<>();
    protected final Struct variables = new Struct();

    /** The page variable of that name, or null. */
    public Object _get(String name) {
        return variables.get(name);
    }

    /** Calls a method of a component, web service or Java object with positional arguments. */
    public Object _invoke(Object target, String method, Object[] args) throws Throwable {
        // Checked in this order, so a target that is both a TemplateProxy and something else is
        // called as a component.
        if (target instanceof TemplateProxy) return ((TemplateProxy) target).invoke(method, args, (Map) null);
        if (target instanceof ServiceProxy) return ((ServiceProxy) target).invoke(method, args);
        if (target instanceof Invokable) return ((Invokable) target).invoke(method, args, pageContext);
        throw new ExpressionException(RB.getString(CFPage.class, "CFPage.notAnObject", method));
    }

    /** Calls a method of a component or web service with named arguments. */
    public Object _invoke(Object target, String method, Map args) throws Throwable {
        // A Java object that is only Invokable cannot take named arguments and fails here.
        if (target instanceof TemplateProxy) return ((TemplateProxy) target).invoke(method, new Object[0], args);
        if (target instanceof ServiceProxy) return ((ServiceProxy) target).invoke(method, args);
        throw new ExpressionException(RB.getString(CFPage.class, "CFPage.notAnObject", method));
    }

    /** Calls a function value with positional arguments and returns its result. */
    public static Object _invokeUDF(Object callable, String name, CFPage page, Object[] args) throws Throwable {
        // A null named map means positional arguments only.
        return _invokeUDF(callable, name, page, args, null);
    }

    /** Calls a function value with named arguments. */
    public static Object _invokeUDF(Object callable, String name, CFPage page, Map args) throws Throwable {
        return _invokeUDF(callable, name, page, new Object[0], args);
    }

    /**
     * Calls a function value: positional arguments fill its parameters in order, then each named
     * argument fills the parameter of that name (names ignore case; a name it has no parameter for
     * is left out). Parameters given no argument are null.
     */
    public static Object _invokeUDF(Object callable, String name, CFPage page, Object[] positional, Map named) throws Throwable {
        if (!(callable instanceof UDFMethod)) {
            throw new ExpressionException(RB.getString(CFPage.class, "CFPage.notAFunction", name));
        }
        UDFMethod udf = (UDFMethod) callable;
        String[] params = udf.getParameterNames();
        // Room for every parameter; positional arguments beyond the parameters are kept at the
        // end. Example: one positional and three parameters give [a, null, null] before named ones
        // are filled.
        Object[] args = Arrays.copyOf(positional, Math.max(positional.length, params.length));
        if (named != null) {
            // Named arguments fill only parameters no positional one took, so a name matching
            // parameter 0 is ignored when one positional argument was given. Of keys differing
            // only in case, the last one iterated wins.
            for (int i = positional.length; i < params.length; i++) {
                for (Object key : named.keySet()) {
                    if (params[i].equalsIgnoreCase(String.valueOf(key))) args[i] = named.get(key);
                }
            }
        }
        NeoPageContext pc = page == null ? null : page.pageContext;
        // Without a page context the function gets no fresh local scope.
        if (pc == null) return udf.runFunction(page, args);
        LocalScope caller = pc.getActiveFunctionLocalScope();
        // Each call gets a new local scope; the caller's is put back in finally, even when the
        // function throws, so nested calls never share locals.
        pc.setActiveFunctionLocalScope(new LocalScope());
        try {
            return udf.runFunction(page, args);
        } finally {
            pc.setActiveFunctionLocalScope(caller);
        }
    }

    /** A status code that is not a number. */
    public static class InvalidHTTPStatusException extends ExpressionException {
        public String status;

        public InvalidHTTPStatusException(String status) {
            this.status = status;
        }
    }
}
