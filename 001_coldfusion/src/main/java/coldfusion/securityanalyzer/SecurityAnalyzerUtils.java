package coldfusion.securityanalyzer;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecurityAnalyzerUtils {
    private static final Map<String, FusionContext> contexts = new ConcurrentHashMap<>();

    private SecurityAnalyzerUtils() {
    }

    /** Logs to the server log at the level named (error, warning, otherwise information). */
    public static void logException(Throwable t, String level) {
        String message = "Security Analyzer: " + t;
        if ("error".equals(level)) CFLogs.SERVER_LOG.error(message, t);
        else if ("warning".equals(level)) CFLogs.SERVER_LOG.warn(message, t);
        else CFLogs.SERVER_LOG.info(message);
    }

    /** A request context for parsing the template at path outside a request, kept until cleared. */
    public static FusionContext getDummyFusionContext(String path) {
        return contexts.computeIfAbsent(path, p -> {
            FusionContext context = new FusionContext();
            context.setPagePath(p);
            return context;
        });
    }

    public static void clearCachedFusionContext() {
        contexts.clear();
    }
}
