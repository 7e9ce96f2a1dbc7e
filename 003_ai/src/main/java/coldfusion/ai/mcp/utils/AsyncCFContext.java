package coldfusion.ai.mcp.utils;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

/**
 * Captured + attachable CFML context for MCP worker threads.
 *
 * {@code capture()} snapshots the current thread's context; {@code attach(boolean shared)}
 * installs it on a worker thread, and the returned handle restores the worker's
 * previous context when closed.
 */
public final class AsyncCFContext {

    private final FusionContext snapshotFC;
    private final NeoPageContext snapshotPC;
    // Application scope from the captured snapshot
    private final Scope applicationScope;
    private final ClassLoader contextClassLoader;

    private AsyncCFContext(FusionContext fc, NeoPageContext pc,
                           Scope applicationScope,
                           ClassLoader contextClassLoader) {
        this.snapshotFC = fc;
        this.snapshotPC = pc;
        this.applicationScope = applicationScope;
        this.contextClassLoader = contextClassLoader;
    }

    public static AsyncCFContext capture() {
        FusionContext fc = FusionContext.getCurrent();
        // Returns null when there is no request context, so callers must handle a null snapshot.
        if (fc == null || fc.pageContext == null) return null;
        try {
            // Both objects are cloned so that later changes on the request thread do not alter the
            // snapshot.
            FusionContext snapFC = (FusionContext) fc.clone();
            NeoPageContext snapPC = (NeoPageContext) fc.pageContext.clone();
            // Keep the current Application scope so it can be re-installed on attach.
            Scope appScope = FusionContext.getApplicationScope();
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            // Wire snapFC ↔ snapPC to each other
            snapFC.pageContext = snapPC;
            ensureApplicationScope(snapFC, appScope);
            snapPC.setFusionContext(snapFC);
            return new AsyncCFContext(snapFC, snapPC, appScope, contextClassLoader);
        } catch (CloneNotSupportedException e) {
            CFLogs.SERVER_LOG.error("AsyncCFContext: failed to snapshot FusionContext", e);
            return null;
        }
    }

    private static void ensureApplicationScope(FusionContext fc, Scope appScope) {
        if (fc == null || fc.hiddenScope == null || appScope == null) return;
        // Puts the Application scope captured at snapshot time into the hidden scope, so the
        // worker sees the same application.
        fc.hiddenScope.put("APPLICATION", appScope);
    }

    public Handle attach() {
        return attach(false);
    }

    public Handle attach(boolean shared) {
        FusionContext previous = FusionContext.getCurrent();
        ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
        boolean committed = false;
        try {
            FusionContext target;
            if (shared) {
                // Reuse the captured FC + PC directly.
                target = snapshotFC;
                ensureApplicationScope(target, applicationScope);
                if (target.pageContext != null) target.pageContext.setFusionContext(target);
            } else {
                // Clone for per-worker isolation.
                target = (FusionContext) snapshotFC.clone();
                NeoPageContext clonedPC = (NeoPageContext) snapshotPC.clone();
                target.pageContext = clonedPC;
                ensureApplicationScope(target, applicationScope);
                clonedPC.setFusionContext(target);
            }
            // Mark the attached context as running on an async thread.
            target.setAsyncThread(true);
            FusionContext.setCurrent(target);
            if (contextClassLoader != null) {
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
            committed = true;
            return new Handle(previous, previousContextClassLoader, shared);
        } catch (CloneNotSupportedException e) {
            CFLogs.SERVER_LOG.error("AsyncCFContext: failed to clone FusionContext", e);
            // On a clone failure the thread keeps its previous context; the handle is still
            // returned so try-with-resources callers work unchanged.
            return new Handle(previous, previousContextClassLoader, shared);
        } finally {
            // Restores the previous context and class loader if anything failed after setCurrent,
            // for example an unchecked exception.
            if (!committed) {
                FusionContext.setCurrent(previous);
                Thread.currentThread().setContextClassLoader(previousContextClassLoader);
            }
        }
    }

    public static final class Handle implements AutoCloseable {
        private final FusionContext previous;
        private final ClassLoader previousContextClassLoader;
        // A shared snapshot may still run on other workers, so its async flag stays set.
        private final boolean shared;

        Handle(FusionContext previous, ClassLoader previousContextClassLoader, boolean shared) {
            this.previous = previous;
            this.previousContextClassLoader = previousContextClassLoader;
            this.shared = shared;
        }

        @Override
        public void close() {
            try {
                // Clear the async flag on the attached context before restoring the previous one,
                // unless the context is the shared snapshot.
                FusionContext current = FusionContext.getCurrent();
                // Clears the flag on whatever context is current at close, which is the attached
                // one only when close runs on the same thread that attached.
                if (current != null && !shared) {
                    current.setAsyncThread(false);
                }
                FusionContext.setCurrent(previous);
            } finally {
                // In finally so the class loader is restored even if restoring the FusionContext
                // throws.
                Thread.currentThread().setContextClassLoader(previousContextClassLoader);
            }
        }
    }

}
