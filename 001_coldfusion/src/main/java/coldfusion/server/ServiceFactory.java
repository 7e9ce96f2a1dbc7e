package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

/** Hands out the runtime's services. */
public final class ServiceFactory {
    private static final RuntimeService runtimeService = new RuntimeServiceImpl();
    private static final SecurityService securityService = new SecurityService();

    private ServiceFactory() {
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }
}
