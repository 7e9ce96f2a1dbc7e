/*
 * Runs a page function on a shared daemon pool while carrying the caller's request. The execute
 * method sets the saved FusionContext and monitor data on the worker thread, invokes the function
 * on the saved page when it is a compiled page, and clears both afterwards.
 */
package coldfusion.cloud.gcp.firestore.util;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs a page function on a worker thread, in the request it was handed over in. */
public class CallBackExecutor {
    /**
     * The threads are daemons, so this cached pool never keeps the JVM from exiting.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "page-callback");
        t.setDaemon(true);
        return t;
    });

    private final UDFMethod function;
    private final FusionContext context;
    private final NeoPageContext pageContext;
    private final RequestMonitorData monitorData;

    public CallBackExecutor(UDFMethod function, FusionContext context, NeoPageContext pageContext, RequestMonitorData monitorData) {
        this.function = function;
        this.context = context;
        this.pageContext = pageContext;
        this.monitorData = monitorData;
    }

    /** The function's result with the arguments, once it has run. */
    public Future<Object> execute(Object[] args) {
        return workers.submit(() -> {
            FusionContext.setCurrent(context);
            RequestMonitorData.setCurrent(monitorData);
            try {
                Object page = pageContext == null ? null : pageContext.getPage();
                return CFPage._invokeUDF(function, function.getName(), page instanceof CFPage ? (CFPage) page : null, args);
            } catch (Exception e) {
                throw e;
            } catch (Throwable t) {
                // A Callable may throw only Exception, so Errors and other Throwables are wrapped
                // before they leave the task.
                throw new Exception(t);
            } finally {
                // Cleared in finally because pool threads are reused, and a leftover context would
                // carry into the next callback.
                FusionContext.setCurrent(null);
                RequestMonitorData.setCurrent(null);
            }
        });
    }
}
