package coldfusion.ai.mcp.server.tools;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Path;

/** Finds components for the AI features by path. */
public final class CfcIntrospector {
    private CfcIntrospector() {
    }

    /**
     * A new instance of the component at cfcPath: a file under the web root (<root>/wwwroot), read
     * as the dotted name of its path there, or a dotted name. When it cannot be found, null, or
     * with throwIfMissing the lookup's exception.
     */
    public static TemplateProxy getTemplateProxy(String cfcPath, boolean throwIfMissing) throws Exception {
        String name = cfcPath;
        // An absolute path becomes its path relative to <root>/wwwroot, e.g.
        // <root>/wwwroot/app/Tool.cfc gives app/Tool.cfc; a path outside the web root gets ..
        // segments.
        if (new File(cfcPath).isAbsolute()) {
            Path webroot = Path.of(ServiceFactory.getRuntimeService().getRootDir(), "wwwroot").toAbsolutePath().normalize();
            name = webroot.relativize(Path.of(cfcPath).toAbsolutePath().normalize()).toString();
        }
        // Outside a request there is no page context, and the lookup is given null.
        FusionContext context = FusionContext.getCurrent();
        try {
            return ComponentProxyFactory.getProxy(name, context == null ? null : context.pageContext, null, null);
        } catch (RuntimeException e) {
            if (throwIfMissing) throw e;
            return null;
        }
    }
}
