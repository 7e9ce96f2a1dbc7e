package coldfusion.ai.mcp.utils;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.RuntimeWrapper;

/**
 * The request a page function was handed over in, so that the function can run in it when the
 * MCP SDK calls it on one of its own threads.
 */
public final class CapturedRequestContext {
    private final AsyncCFContext context;

    private CapturedRequestContext(AsyncCFContext context) {
        this.context = context;
    }

    /** The current request, or null outside one. */
    public static CapturedRequestContext captureIfAvailable() {
        AsyncCFContext context = AsyncCFContext.capture();
        return context == null ? null : new CapturedRequestContext(context);
    }

    /**
     * Runs the function with the arguments: in the captured request when the thread has none of
     * its own (captured may be null), else in the thread's request.
     */
    public static Object invoke(CapturedRequestContext captured, UDFMethod method, Object... args) {
        try {
            // A thread already in a request runs the function there; without a captured request
            // there is nothing to attach.
            if (captured == null || FusionContext.getCurrent() != null) return UdfInvocationUtil.invokeUdfMethod(method, args);
            // try-with-resources closes the handle however the function ends.
            try (AsyncCFContext.Handle handle = captured.context.attach()) {
                return UdfInvocationUtil.invokeUdfMethod(method, args);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }
}
