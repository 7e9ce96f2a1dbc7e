package coldfusion.ai.mcp.utils;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.UDFMethod;

/** Runs page functions for the AI features. */
public final class UdfInvocationUtil {
    private UdfInvocationUtil() {
    }

    /** Runs the function as a function of page, with positional arguments. */
    public static Object invokeUdfOnPage(UDFMethod method, CFPage page, Object... args) throws Throwable {
        // The function's own name is passed as the name it is invoked by.
        return CFPage._invokeUDF(method, method.getName(), page, args);
    }

    /** Runs the function in the current request, on its page when it is a compiled page. */
    public static Object invokeUdfMethod(UDFMethod method, Object... args) throws Throwable {
        FusionContext context = FusionContext.getCurrent();
        // Outside a request, or when the page is not a CFPage, the function runs with a null page.
        Object page = context == null || context.pageContext == null ? null : context.pageContext.getPage();
        return invokeUdfOnPage(method, page instanceof CFPage ? (CFPage) page : null, args);
    }
}
