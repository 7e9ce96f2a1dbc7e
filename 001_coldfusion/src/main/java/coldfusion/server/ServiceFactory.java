package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

/** Hands out the runtime's services. */
public final class ServiceFactory {
    private static final RuntimeService runtimeService = new RuntimeServiceImpl();
    private static final SecurityService securityService = new SecurityService();
    private static final DebuggingService debuggingService = new DebuggingService();
    private static final MetricsService metricsService = new MetricsService();

    private ServiceFactory() {
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static DebuggingService getDebuggingService() {
        return debuggingService;
    }

    public static MetricsService getMetricsService() {
        return metricsService;
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }
}
