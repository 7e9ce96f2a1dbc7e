/*
 * Checks that AsyncCFContext.capture snapshots the current request, class loader included. It
 * checks that attach on another thread installs a copy of that request, and that closing the
 * handle puts the thread back as it was. Changes made after capture, or made on the worker's copy,
 * do not cross between the request and the copy.
 */
package coldfusion.ai.mcp.utils;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.NeoPageContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URLClassLoader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class AsyncCFContextTest {
    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
    }

    @Test
    void otherThreadsRunInTheCapturedRequest() throws Exception {
        // Without a current request, capture answers null.
        assertNull(AsyncCFContext.capture(), "no request, nothing to capture");
        ApplicationScope app = new ApplicationScope("shop", List.of());
        // Registered so getApplicationScope on the worker can find the shop application by the
        // request's name.
        ApplicationScopeTracker.addApplicationScope(app);
        FusionContext request = new FusionContext();
        request.setApplicationName("shop");
        request.pageContext = new NeoPageContext();
        request.pageContext.setFusionContext(request);
        request.pageContext.setAttribute("user", "ann");
        FusionContext.setCurrent(request);
        // A distinct loader makes it visible that the captured loader, not the worker's own, is
        // installed by attach; the test thread's loader is reset right after capture.
        ClassLoader appLoader = new URLClassLoader(new URL[0]);
        Thread.currentThread().setContextClassLoader(appLoader);
        AsyncCFContext captured;
        try {
            captured = AsyncCFContext.capture();
        } finally {
            Thread.currentThread().setContextClassLoader(appLoader.getParent());
        }
        // Changed after capture; the worker must still see ann, so capture copied the value.
        request.pageContext.setAttribute("user", "changed later");

        Object[] seen = CompletableFuture.supplyAsync(() -> {
            FusionContext before = FusionContext.getCurrent();
            ClassLoader loaderBefore = Thread.currentThread().getContextClassLoader();
            Object[] inside;
            // try-with-resources closes the handle, which must restore the worker's previous
            // request and loader.
            try (AsyncCFContext.Handle handle = captured.attach()) {
                FusionContext current = FusionContext.getCurrent();
                inside = new Object[] { current, current.pageContext.getFusionContext(), FusionContext.getApplicationScope(),
                        current.isAsyncThread(), current.pageContext.getAttribute("user"),
                        Thread.currentThread().getContextClassLoader() };
                // Written on the copy only; the original request keeps "changed later".
                current.pageContext.setAttribute("user", "worker");
            }
            return new Object[] { inside, FusionContext.getCurrent() == before, Thread.currentThread().getContextClassLoader() == loaderBefore, before };
        }).get();
        Object[] inside = (Object[]) seen[0];
        // The worker runs in a new FusionContext whose page context points back at that new
        // context, not at the original.
        assertNotSame(request, inside[0]);
        assertSame(inside[0], inside[1]);
        assertSame(app, inside[2]);
        assertEquals(true, inside[3]);
        assertEquals("ann", inside[4]);
        assertSame(appLoader, inside[5]);
        assertEquals(true, seen[1]);
        assertEquals(true, seen[2]);
        assertEquals("changed later", request.pageContext.getAttribute("user"));
        // After close the copy is no longer marked as running on an async thread.
        assertFalse(((FusionContext) inside[0]).isAsyncThread(), "close marks the context as no longer in use elsewhere");
    }
}
